/*
 * Maps an EOFException raised while handling a request to 400 Bad Request with a JSON error body,
 * so it is answered as a client error.
 */
package jetbrains.jetpass.rest.common.exceptionMappers

import java.io.EOFException

import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper
import javax.ws.rs.ext.Provider

import jetbrains.jetpass.rest.common.toJSON

import mu.KLogging

import webr.framework.controller.BaseApplication

@Provider
class EOFExceptionMapper : KLogging(), ExceptionMapper<EOFException> {
    override fun toResponse(exception: EOFException): Response {
        // The guard skips building the URI string and stack trace output when debug logging is
        // off.
        if (logger.isDebugEnabled) {
            logger.debug("EOFException: ${BaseApplication.getRequest().requestURI}", exception)
        }
        val status = Response.Status.BAD_REQUEST
        return Response.status(status).entity(exception.toJSON(status)).build()
    }
}
