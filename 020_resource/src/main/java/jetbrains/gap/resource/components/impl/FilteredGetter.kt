/*
 * Exposes one entity-valued mutable property of a parent as a readable resource. It reads the
 * value through the property on every call, and access is refused when the metadata filter rejects
 * the parent and value pair.
 */
package jetbrains.gap.resource.components.impl

import javax.ws.rs.ForbiddenException

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.EntityGetter
import jetbrains.gap.resource.metadata.MetaData

import kotlin.reflect.KClass
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.jvm.javaType

/**
 * Filters property get operation
 */
interface FilteredGetter<ParentType : Entity, Type : Entity> : EntityGetter<Type> {
    val parent: ParentType

    val property: KMutableProperty1<ParentType, out Type?>

    val meta: MetaData<ParentType, Type>

    /**
     * Derived from the property's declared type by returnType; a declared type Foo? gives Foo's
     * class.
     */
    val baseType: KClass<out Type>
        get() = returnType<Type>(property.returnType.javaType)


    override fun doGet(): Type? {
        return property.get(parent)
    }

    override fun assertCanAccess() {
        val entity = doGet()

        meta.filter?.let { filter ->
            if (!filter(parent, entity)) {
                throw ForbiddenException()
            }
        }
    }
}
