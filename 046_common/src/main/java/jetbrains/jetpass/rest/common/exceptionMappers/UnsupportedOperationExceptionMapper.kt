/*
 * Maps an UnsupportedOperationException to 501 Not Implemented with a JSON error body. The request
 * URI and stack trace are logged at debug level when it is enabled.
 */
package jetbrains.jetpass.rest.common.exceptionMappers

import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper
import javax.ws.rs.ext.Provider

import jetbrains.jetpass.rest.common.toJSON

import mu.KLogging

import webr.framework.controller.BaseApplication

@Provider
class UnsupportedOperationExceptionMapper : KLogging(), ExceptionMapper<UnsupportedOperationException> {
    override fun toResponse(exception: UnsupportedOperationException): Response {
        if (logger.isDebugEnabled) {
            logger.debug("UnsupportedOperationException: ${BaseApplication.getRequest().requestURI}", exception)
        }
        // 501 reports that the operation is not offered, unlike the 400 used for bad arguments.
        val status = Response.Status.NOT_IMPLEMENTED
        return Response.status(status).entity(exception.toJSON(status)).build()
    }
}
