/*
 * A reusable base mapper for a chosen exception type. It logs the exception with request details
 * and returns a JSON ApiError with the configured status and error code, which default to 400 and
 * bad_request. It carries no Provider annotation itself.
 */
package jetbrains.youtrack.gaprest.mappers

import javax.servlet.http.HttpServletResponse
import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper

import jetbrains.gap.resource.error.ApiError

import mu.KLogging

open class ErrorExceptionMapper<Type : Exception>(val code: Int = HttpServletResponse.SC_BAD_REQUEST,
                                                  val error: String = BAD_REQUEST) : ExceptionMapper<Type>, YouTrackGapExceptionMapper {

    companion object : KLogging()

    override fun toResponse(exception: Type): Response? {
        logger.error("Caught exception during request processing at " + getRequestInfo(), exception)
        /**
         * A null message becomes "unknown error", so error_description is never null.
         */
        val exMessage = exception.message ?: "unknown error"
        return jsonResponse(code).entity(ApiError(error = error, error_description = exMessage)).build()
    }
}
