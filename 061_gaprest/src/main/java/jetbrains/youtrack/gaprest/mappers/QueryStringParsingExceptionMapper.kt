/*
 * Turns an ANTLR ParseCancellationException into a 400 "bad_request" with a fixed syntax message.
 * The exception is logged at error level with request info.
 */
package jetbrains.youtrack.gaprest.mappers

import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper
import javax.ws.rs.ext.Provider

import jetbrains.gap.resource.error.ApiError

import mu.KLogging

import org.antlr.v4.runtime.misc.ParseCancellationException

@Provider
open class QueryStringParsingExceptionMapper : ExceptionMapper<ParseCancellationException>, YouTrackGapExceptionMapper {
    override fun toResponse(exception: ParseCancellationException): Response {
        // The log and the client get the same fixed text, and the parser's detail reaches only the
        // log.
        val message = "Query string has invalid syntax"
        logger.error("$message at $requestInfo", exception)
        return jsonResponse(400).entity(ApiError("bad_request", message = message)).build()
    }

    companion object: KLogging()
}
