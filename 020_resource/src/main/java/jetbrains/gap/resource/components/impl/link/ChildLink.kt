/*
 * Single-valued link from a parent entity to a child, stored in a mutable reflective property on
 * the parent. Setting it either clears the property or resolves the incoming value through find,
 * so only existing, accessible entities get stored. Deletion and replacement both require update
 * access on that parent property.
 */
package jetbrains.gap.resource.components.impl.link

import java.lang.reflect.InvocationTargetException

import javax.ws.rs.BadRequestException
import javax.ws.rs.Produces

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.EntityRemover
import jetbrains.gap.resource.components.EntityReplacer
import jetbrains.gap.resource.components.EntityUpdater
import jetbrains.gap.resource.components.impl.FilteredGetter
import jetbrains.gap.resource.components.impl.assertUpdateAccess
import jetbrains.gap.resource.metadata.MetaData

import kotlin.reflect.KClass
import kotlin.reflect.KMutableProperty1

@Produces("application/json")
abstract class ChildLink<ParentType : Entity, Type : Entity>(override val parent: ParentType, override val property: KMutableProperty1<ParentType, Type?>, override val meta: MetaData<ParentType, Type>) :
        FilteredGetter<ParentType, Type>,
        EntityUpdater<Type>,
        EntityRemover<Type>,
        EntityReplacer<Type>,
        FindComponent<Type> {
    /**
     * FilteredGetter and FindComponent both declare baseType, so the override picks
     * FilteredGetter's value.
     */
    override val baseType: KClass<out Type>
        get() = super<FilteredGetter>.baseType


    override fun doSet(value: Type?): Type? {
        // A null value means the link is cleared and null is returned.
        if (value == null) {
            // a failing setter surfaces its own exception, not the reflective wrapper
            try {
                property.set(parent, null)
            } catch (ite: InvocationTargetException) {
                throw ite.targetException
            }
            return null
        } else {
            // find adapts the value, looks it up and checks access; null means nothing matched,
            // which gives BadRequestException.
            val entity = find(value as Type)
            if (entity != null) {
                try {
                    property.set(parent, entity)
                } catch (ite: InvocationTargetException) {
                    throw ite.targetException
                }
                // Returns the resolved entity, not the value the caller passed in.
                return entity
            } else {
                throw BadRequestException()
            }
        }
    }

    override fun assertDeleteAccess() {
        assertUpdateAccess(parent, property)
    }

    override fun assertReplaceAccess() {
        assertUpdateAccess(parent, property)
    }
}
