/*
 * The mappers share this interface. jsonResponse starts a builder with the given status, JSON
 * media type and UTF-8 encoding, and callers then add an entity and build. interceptedClass
 * defaults to null.
 */
package jetbrains.youtrack.gaprest.mappers

import java.nio.charset.StandardCharsets

import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response

interface YouTrackGapExceptionMapper {
    val interceptedClass: Class<*>?
        get() = null

    fun jsonResponse(status: Int): Response.ResponseBuilder =
            Response
                    .status(status)
                    .type(MediaType.APPLICATION_JSON)
                    .encoding(StandardCharsets.UTF_8.displayName())
}
