/*
 * Logs an otherwise unmapped Exception at error level and answers 500 Internal Server Error with a
 * JSON body.
 */
package jetbrains.jetpass.rest.common.exceptionMappers

import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper
import javax.ws.rs.ext.Provider

import jetbrains.jetpass.rest.common.toJSON

import mu.KLogging

/**
 * JAX-RS picks the mapper whose exception type is closest, so this one acts only when no narrower
 * mapper matches.
 */
@Provider
class GeneralExceptionMapper : KLogging(), ExceptionMapper<Exception> {
    override fun toResponse(exception: Exception): Response {
        logger.error(exception) { exception.message }
        val status = Response.Status.INTERNAL_SERVER_ERROR
        return Response.status(status).entity(exception.toJSON(status)).build()
    }
}
