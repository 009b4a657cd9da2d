/*
 * Logs the exception as a warning together with requestInfo, then answers with a 400 JSON response
 * whose ApiError carries "bad_request" and the exception message, or "unknown error" when the
 * message is null.
 */
package jetbrains.youtrack.gaprest.mappers

import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper

import jetbrains.gap.resource.error.ApiError

import mu.KLogging

open class WarnExceptionMapper<ET : Exception> : ExceptionMapper<ET>, YouTrackGapExceptionMapper {
    override fun toResponse(exception: ET): Response? {
        logger.warn("Caught exception during request processing at $requestInfo", exception)
        return jsonResponse(400)
                .entity(ApiError("bad_request", exception.message ?: "unknown error"))
                .build()
    }

    companion object : KLogging()
}
