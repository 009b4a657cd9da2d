/*
 * Handles a PUT that replaces a whole sequence. put checks replace access, adapts each incoming
 * item to baseType's Java class, and passes the list to doReplace, which defaults to doSet.
 */
package jetbrains.gap.resource.components

import javax.ws.rs.PUT

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Resource
import jetbrains.gap.resource.pojo.POJO
import jetbrains.gap.resource.pojo.adapt

import kotlin.reflect.KClass

interface SequenceReplacer<Type : Entity> : EditSequenceComponent<Type>, Resource<Type> {
    val baseType: KClass<out Type>

    @PUT
    fun put(newValue: List<Entity>): List<Entity> {
        assertReplaceAccess()
        val clazz = baseType.java
        // Items that are not POJOs fail the cast.
        return doReplace(newValue.map { (it as POJO).adapt(clazz) }).toList()
    }

    fun doReplace(newValue: List<Type>): Sequence<Type> {
        return doSet(newValue)
    }

    fun assertReplaceAccess()
}
