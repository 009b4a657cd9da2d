/*
 * Base for REST plugins tied to one AuthModule subtype, each answering a test request against one
 * module instance.
 */
package jetbrains.jetpass.auth.module.dnq.rest

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.core.Response

import jetbrains.jetpass.api.authority.module.AuthModule

import org.jetbrains.mazine.infer.type.parameter.inferTypeParameterClass

abstract class AuthModuleRestPlugin<T : AuthModule> {
    /**
     * Reads T from the subclass's declared type argument, so the class survives erasure.
     */
    val type: Class<T> = inferTypeParameterClass(AuthModuleRestPlugin::class.java, "T", javaClass)

    abstract fun test(authModule: T, request: HttpServletRequest): Response
}
