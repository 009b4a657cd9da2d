/*
 * Answers analytics requests with an empty 200 and leaves every other JsonProcessingException to
 * ErrorExceptionMapper's default handling.
 */
package jetbrains.youtrack.gaprest.mappers

import com.fasterxml.jackson.core.JsonProcessingException

import javax.ws.rs.core.Response
import javax.ws.rs.ext.Provider

@Provider
class JsonProcessingExceptionMapper : ErrorExceptionMapper<JsonProcessingException>() {
    override fun toResponse(exception: JsonProcessingException): Response? = when {
        isAnalytics -> Response.status(200).build()
        else -> super.toResponse(exception)
    }
}
