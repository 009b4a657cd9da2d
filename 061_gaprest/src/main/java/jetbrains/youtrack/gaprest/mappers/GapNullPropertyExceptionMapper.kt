/*
 * Turns a GapNullPropertyException into a 400 JSON error naming the missing field. It logs a
 * warning with request info, then builds the body from the shared field-required helpers.
 */
package jetbrains.youtrack.gaprest.mappers

import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper
import javax.ws.rs.ext.Provider

import jetbrains.gap.resource.error.ApiError
import jetbrains.gap.resource.pojo.GapNullPropertyException
import jetbrains.youtrack.gaprest.exception.fieldRequiredDescription
import jetbrains.youtrack.gaprest.exception.fieldRequiredError

import mu.KLogging

@Provider
class GapNullPropertyExceptionMapper : ExceptionMapper<GapNullPropertyException>, YouTrackGapExceptionMapper {
    override fun toResponse(exception: GapNullPropertyException): Response? {
        logger.warn("Bad request at $requestInfo", exception)
        // One description text fills two ApiError arguments, and the exception's field is also
        // passed as the error's field.
        val description = fieldRequiredDescription(exception.clazz, exception.field)
        return jsonResponse(400)
            .entity(ApiError(fieldRequiredError(exception.clazz, exception.field), description, description, exception.field)).build()
    }

    companion object: KLogging()
}
