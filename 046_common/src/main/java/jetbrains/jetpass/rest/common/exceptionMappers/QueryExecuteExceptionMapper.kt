/*
 * Answers a QueryExecuteException with 400 Bad Request and a JSON body, treating a failed query as
 * a client fault. The exception and its message go only to the debug log.
 */
package jetbrains.jetpass.rest.common.exceptionMappers

import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper
import javax.ws.rs.ext.Provider

import jetbrains.jetpass.dao.query.parser.QueryExecuteException
import jetbrains.jetpass.rest.common.toJSON

import mu.KLogging

@Provider
class QueryExecuteExceptionMapper : KLogging(), ExceptionMapper<QueryExecuteException> {
    override fun toResponse(exception: QueryExecuteException): Response {
        if (logger.isDebugEnabled) {
            logger.debug(exception) { exception.message }
        }
        val status = Response.Status.BAD_REQUEST
        return Response.status(status).entity(exception.toJSON(status)).build()
    }
}
