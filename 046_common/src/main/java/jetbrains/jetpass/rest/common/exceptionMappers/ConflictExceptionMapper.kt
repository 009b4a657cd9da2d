/*
 * Turns a ConflictException into an HTTP response that keeps the exception's own status and adds
 * its error code and field to the JSON body. The request URI is logged at debug level.
 */
package jetbrains.jetpass.rest.common.exceptionMappers

import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper
import javax.ws.rs.ext.Provider

import jetbrains.jetpass.rest.common.ConflictException
import jetbrains.jetpass.rest.common.toJSON

import mu.KLogging

import webr.framework.controller.BaseApplication

@Provider
class ConflictExceptionMapper : KLogging(), ExceptionMapper<ConflictException> {
    override fun toResponse(exception: ConflictException): Response {
        val status = exception.response.statusInfo
        if (logger.isDebugEnabled) {
            logger.debug("ConflictException: ${BaseApplication.getRequest().requestURI}", exception)
        }
        return Response.status(status)
                .entity(exception.toJSON(status).also {
                    // Keeps the error text that toJSON produced when the exception carries no
                    // code; error_field is copied even when it is null.
                    it.error = exception.code ?: it.error
                    it.error_field = exception.field
                })
                .build()
    }
}
