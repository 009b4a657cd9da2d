// Stand-in for the mazine "infer-hierarchy-type-parameter" helper (not served by any reachable registry), written from the project's callers.
@file:JvmName("InferTypeParameterKt")

package org.jetbrains.mazine.infer.type.parameter

import java.lang.reflect.GenericArrayType
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.TypeVariable

/**
 * The class that [subClass] binds the type parameter [parameterName] of its super class (or super
 * interface) [baseClass] to, following the type arguments through every class in between.
 * Throws IllegalArgumentException when [subClass] does not extend [baseClass] or leaves the
 * parameter unbound.
 */
@Suppress("UNCHECKED_CAST")
fun <T> inferTypeParameterClass(baseClass: Class<*>, parameterName: String, subClass: Class<*>): Class<T> {
    val index = baseClass.typeParameters.indexOfFirst { it.name == parameterName }
    require(index >= 0) { "$baseClass has no type parameter $parameterName" }
    val path = findPath(subClass, baseClass)
            ?: throw IllegalArgumentException("$subClass is not a subtype of $baseClass")
    // Walk down from the base class: resolve the parameter through each step's type arguments.
    var type: Type = baseClass.typeParameters[index]
    for (step in path.asReversed()) {
        val variable = type as? TypeVariable<*> ?: break
        val declaring = variable.genericDeclaration as? Class<*> ?: break
        if (step !is ParameterizedType || step.rawType != declaring) continue
        val i = declaring.typeParameters.indexOfFirst { it.name == variable.name }
        type = step.actualTypeArguments[i]
    }
    return (toClass(type)
            ?: throw IllegalArgumentException("$subClass does not bind $parameterName of $baseClass to a class")) as Class<T>
}

/** The generic super types from [from] up to [to], nearest first; null if [to] is not reached. */
private fun findPath(from: Class<*>, to: Class<*>): List<Type>? {
    val supers = listOfNotNull(from.genericSuperclass) + from.genericInterfaces
    for (s in supers) {
        val raw = toRaw(s) ?: continue
        if (raw == to) return listOf(s)
        val rest = findPath(raw, to)
        if (rest != null) return listOf(s) + rest
    }
    return null
}

private fun toRaw(type: Type): Class<*>? = when (type) {
    is Class<*> -> type
    is ParameterizedType -> type.rawType as? Class<*>
    else -> null
}

private fun toClass(type: Type): Class<*>? = when (type) {
    is Class<*> -> type
    is ParameterizedType -> type.rawType as? Class<*>
    is GenericArrayType -> toClass(type.genericComponentType)?.let { java.lang.reflect.Array.newInstance(it, 0).javaClass }
    else -> null
}
