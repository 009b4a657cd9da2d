package jetbrains.jetpass.oauth.interactive

import javax.ws.rs.core.UriBuilder
import kotlin.reflect.KClass
import kotlin.reflect.KFunction
import kotlin.reflect.KProperty
import kotlin.reflect.jvm.javaGetter
import kotlin.reflect.jvm.javaMethod

/**
 * Appends the @Path of the resource method.
 */
fun UriBuilder.path(method: KFunction<*>): UriBuilder =
        path(method.javaMethod ?: throw IllegalArgumentException("$method is not a method"))

/**
 * Appends the @Path of the method of the resource class.
 */
fun UriBuilder.path(resource: KClass<*>, method: KFunction<*>): UriBuilder =
        path(resource.java, (method.javaMethod ?: throw IllegalArgumentException("$method is not a method")).name)

/**
 * Appends the @Path of the sub-resource locator property of the resource class (the @Path of its
 * getter).
 */
fun UriBuilder.path(resource: KClass<*>, locator: KProperty<*>): UriBuilder =
        path(resource.java, (locator.javaGetter ?: throw IllegalArgumentException("$locator has no getter")).name)

/**
 * Adds every parameter as a query parameter; the values are taken as already encoded.
 */
fun UriBuilder.queryMatrixParam(parameters: Map<String, String>): UriBuilder = apply {
    for ((name, value) in parameters) {
        queryParam(name, "{$name}").resolveTemplateFromEncoded(name, value)
    }
}
