/*
 * Maps LogicException to a 400 "bad_request" JSON error that carries the exception's message.
 */
package jetbrains.youtrack.gaprest.mappers

import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper
import javax.ws.rs.ext.Provider

import jetbrains.gap.resource.error.ApiError
import jetbrains.mps.webr.runtime.templateComponent.LogicException

@Provider
class LogicExceptionMapper : ExceptionMapper<LogicException>, YouTrackGapExceptionMapper {
    override fun toResponse(exception: LogicException): Response? {
        // A null message falls back to a fixed text, so the response body always has a message.
        val exMessage = exception.message ?: "unknown error "
        return jsonResponse(400).entity(ApiError("bad_request", message = exMessage)).build()
    }
}
