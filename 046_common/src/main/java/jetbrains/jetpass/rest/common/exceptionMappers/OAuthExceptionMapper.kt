/*
 * Builds the response for an OAuthException from the OAuth error it carries, using that error's
 * status code and the error's own JSON form as the body.
 */
package jetbrains.jetpass.rest.common.exceptionMappers

import com.intellij.hub.auth.OAuthException

import javax.ws.rs.core.Response
import javax.ws.rs.core.Response.Status.BAD_REQUEST
import javax.ws.rs.core.Response.Status.fromStatusCode
import javax.ws.rs.ext.ExceptionMapper
import javax.ws.rs.ext.Provider

import jetbrains.jetpass.rest.common.toJSON

import mu.KLogging

import webr.framework.controller.BaseApplication

@Provider
class OAuthExceptionMapper : KLogging(), ExceptionMapper<OAuthException> {

    override fun toResponse(exception: OAuthException): Response {
        val oAuthError = exception.oAuthError
        // fromStatusCode returns null for a code with no Response.Status constant, which then
        // falls back to 400 Bad Request.
        val status = fromStatusCode(oAuthError.statusCode) ?: BAD_REQUEST

        // With trace enabled the stack trace is attached; otherwise only the message is logged,
        // both at debug level.
        if (logger.isTraceEnabled) {
            logger.debug(exception) { "OAuthException: ${BaseApplication.getRequest().requestURI}" }
        } else {
            logger.debug { "OAuthException: ${BaseApplication.getRequest().requestURI}, ${exception.message}" }
        }
        return Response.status(status).entity(oAuthError.toJSON()).build()
    }
}
