/*
 * Reports an IllegalArgumentException as 400 Bad Request with a JSON error body, so invalid input
 * is answered as a client error rather than by the 500 fallback mapper.
 */
package jetbrains.jetpass.rest.common.exceptionMappers

import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper
import javax.ws.rs.ext.Provider

import jetbrains.jetpass.rest.common.toJSON

import mu.KLogging

import webr.framework.controller.BaseApplication

@Provider
class IllegalArgumentExceptionMapper : KLogging(), ExceptionMapper<IllegalArgumentException> {
    override fun toResponse(exception: IllegalArgumentException): Response {
        // The request URI and stack trace are logged only with debug enabled.
        if (logger.isDebugEnabled) {
            logger.debug("IllegalArgumentException: ${BaseApplication.getRequest().requestURI}", exception)
        }
        val status = Response.Status.BAD_REQUEST
        return Response.status(status).entity(exception.toJSON(status)).build()
    }
}
