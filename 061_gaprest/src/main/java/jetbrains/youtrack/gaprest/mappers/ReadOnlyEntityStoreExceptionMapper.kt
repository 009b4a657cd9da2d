/*
 * Maps a Xodus ReadonlyTransactionException to status 418 with an "invalid_state" error. Clients
 * get a fixed retry-later message, and the exception's own message, or a fallback text, goes into
 * the description.
 */
package jetbrains.youtrack.gaprest.mappers

import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper
import javax.ws.rs.ext.Provider

import jetbrains.exodus.env.ReadonlyTransactionException
import jetbrains.gap.resource.error.ApiError

@Provider
class ReadOnlyEntityStoreExceptionMapper : ExceptionMapper<ReadonlyTransactionException>, YouTrackGapExceptionMapper {
    override fun toResponse(exception: ReadonlyTransactionException): Response {
        return jsonResponse(418).entity(ApiError("invalid_state",
                message = "The application is currently in read-only mode. Please try again later.",
                description = exception.message ?: "Database is in readonly state")).build()
    }
}
