package jetbrains.gap.resource.components.impl

import javax.ws.rs.Produces

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.EntityGetter
import jetbrains.gap.resource.components.EntityUpdater

import kotlin.reflect.KClass

@Produces("application/json")
/**
 *
 *
 * abstract class with REST binding
 * for read access to single value
 * and to update it
 *
 *
 */
abstract class SingleValueResource<Type : Entity>(val value: Type) : EntityGetter<Type>, EntityUpdater<Type> {

    /**
     * Reports the runtime class of value, so a subclass instance gives its concrete type rather
     * than Type.
     */
    override val baseType: KClass<out Type>
        get() = value.javaClass.kotlin

    override fun doGet() = value
}
