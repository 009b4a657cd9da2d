/*
 * Passes a WebApplicationException's own response through when it already has a body; otherwise it
 * wraps the response's status in a JSON error body. The status also decides the log level.
 */
package jetbrains.jetpass.rest.common.exceptionMappers

import javax.ws.rs.WebApplicationException
import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper
import javax.ws.rs.ext.Provider

import jetbrains.jetpass.rest.common.toJSON

import mu.KLogging

@Provider
class WebApplicationExceptionMapper : KLogging(), ExceptionMapper<WebApplicationException> {
    override fun toResponse(exception: WebApplicationException): Response {
        val response = exception.response
        // Codes below 500 are logged at debug; 500 and above are logged as errors.
        if (response.status < Response.Status.INTERNAL_SERVER_ERROR.statusCode) {
            if (logger.isDebugEnabled) {
                logger.debug(exception.message, exception)
            }
        } else {
            if (logger.isErrorEnabled) {
                logger.error(exception.message, exception)
            }
        }

        return if (response.hasEntity()) {
            response
        } else {
            // For example, a 404 response without an entity becomes a 404 with the JSON error
            // body.
            val status = response.statusInfo
            Response.status(status).entity(exception.toJSON(status)).build()
        }
    }
}
