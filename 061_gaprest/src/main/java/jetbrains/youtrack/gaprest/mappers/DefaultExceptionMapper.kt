/*
 * A catch-all mapper for any Throwable. It logs the exception at error level with request details
 * and returns a 500 JSON ApiError with code server_error.
 */
package jetbrains.youtrack.gaprest.mappers

import javax.servlet.http.HttpServletResponse
import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper
import javax.ws.rs.ext.Provider

import jetbrains.gap.resource.error.ApiError

import mu.KLogging

@Provider
class DefaultExceptionMapper : ExceptionMapper<Throwable>, YouTrackGapExceptionMapper {

    companion object : KLogging()

    override fun toResponse(exception: Throwable?): Response? {
        logger.error("Exception at " + getRequestInfo(), exception)
        /**
         * Falls back to the class name when the exception has no message, for example a bare
         * NullPointerException.
         */
        val description = exception!!.message ?: exception.javaClass.name
        return jsonResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR)
                .entity(ApiError(error = SERVER_ERROR, error_description = description)).build()
    }
}
