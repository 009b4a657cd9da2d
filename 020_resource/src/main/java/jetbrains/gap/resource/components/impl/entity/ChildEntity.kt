/*
 * Manages a single child entity held in a mutable property of a parent entity and exposes it as a
 * JSON resource. A replace deletes the current child and then creates the new one, and a new
 * entity is linked to the parent by writing it into the property. Replacing requires delete rights
 * on the current child plus update rights on the parent's property.
 */
package jetbrains.gap.resource.components.impl.entity

import java.lang.reflect.InvocationTargetException

import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType.APPLICATION_JSON

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.EntityRemover
import jetbrains.gap.resource.components.EntityReplacer
import jetbrains.gap.resource.components.EntityUpdater
import jetbrains.gap.resource.components.impl.FilteredGetter
import jetbrains.gap.resource.components.impl.assertUpdateAccess
import jetbrains.gap.resource.metadata.MetaData

import kotlin.reflect.KClass
import kotlin.reflect.KMutableProperty1

@Produces(APPLICATION_JSON)
abstract class ChildEntity<ParentType : Entity, Type : Entity>
(override val parent: ParentType,
 override val property: KMutableProperty1<ParentType, Type>,
 override val meta: MetaData<ParentType, Type>)
    : FilteredGetter<ParentType, Type>, EntityUpdater<Type>, EntityRemover<Type>, EntityReplacer<Type>, ChildEntityCreator<Type>, DeleteComponent<Type> {
    /**
     * Several supertypes provide baseType, so this explicitly takes the one from FilteredGetter.
     */
    override val baseType: KClass<out Type>
        get() = super<FilteredGetter>.baseType

    /**
     * The old child is deleted before the new one is created, so both never coexist; a null value
     * only clears.
     */
    override fun doSet(value: Type?): Type? {
        property.get(parent)?.let { doDelete(it) }
        return value?.let { doCreate(it) }
    }

    override fun assertDeleteAccess() {
        assertDeleteAccess(doGet())
    }

    /**
     * Replacing removes the old child and rewrites the parent's property, so both checks must
     * pass.
     */
    override fun assertReplaceAccess() {
        assertDeleteAccess()
        assertUpdateAccess(parent, property)
    }

    override fun setParent(entity: Type) {
        // rethrow the original exception thrown by the property setter
        try {
            property.set(parent, entity)
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }
    }
}
