/*
 * Maps a FieldException to a 400 JSON ApiError that copies its error code and field name. Its
 * description fills both description and error_description. This mapper writes no log entry.
 */
package jetbrains.youtrack.gaprest.mappers

import javax.servlet.http.HttpServletResponse
import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper
import javax.ws.rs.ext.Provider

import jetbrains.gap.resource.error.ApiError
import jetbrains.gap.resource.pojo.FieldException

@Provider
class FieldExceptionMapper : ExceptionMapper<FieldException>, YouTrackGapExceptionMapper {
    override fun toResponse(exception: FieldException?): Response? {
        return jsonResponse(HttpServletResponse.SC_BAD_REQUEST)
                .entity(ApiError(
                        error = exception!!.error,
                        error_description = exception.description,
                        description = exception.description,
                        field = exception.field)
                ).build()
    }
}
