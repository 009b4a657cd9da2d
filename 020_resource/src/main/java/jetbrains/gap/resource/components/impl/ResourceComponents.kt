/*
 * Shared helpers for resource components. returnType resolves a reflected Java type to the Kotlin
 * class of its element, and the update-access checks apply only to Secured entities.
 */
package jetbrains.gap.resource.components.impl

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.TypeVariable
import java.lang.reflect.WildcardType

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured

import kotlin.reflect.KClass
import kotlin.reflect.KProperty1

/**
 * Type variables and wildcards resolve through their first bound. For example, List<? extends
 * Item> gives Item, while Map<K, V> gives Map because Map is not a Collection.
 */
fun <T : Any> returnType(type: Type): KClass<T> {
    return when (type) {
        is Class<*> -> type.kotlin as KClass<T>
        is TypeVariable<*> -> returnType<T>(type.bounds[0])
        is WildcardType -> returnType<T>(type.upperBounds[0])
        is ParameterizedType -> {
            if (Collection::class.java.isAssignableFrom(type.rawType as Class<*>)) {
                returnType<T>(type.actualTypeArguments[0])
            } else {
                returnType<T>(type.rawType)
            }
        }
        else -> throw UnsupportedOperationException()
    }
}

fun <Type : Entity> Type.assertUpdateAccess(property: KProperty1<Type, Any?>) {
    // Entities that are not Secured pass without any check.
    if (this is Secured) {
        this.assertUpdateAccess(property)
    }
}

/**
 * The same check called with the entity as first argument.
 */
@JvmName("assertEntityUpdateAccess")
fun <Type : Entity> assertUpdateAccess(entity: Type, property: KProperty1<Type, Any?>) = entity.assertUpdateAccess(property)
