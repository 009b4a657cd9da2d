/*
 * Maps a failed property validation to a 400 that names the field. The entity type comes from
 * getTypeByEntityID, using the type id in the exception's field handler. The error code and
 * description are built from that type and the field name, and the exception's displayMessage is
 * passed along with the field.
 */
package jetbrains.youtrack.gaprest.mappers

import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper
import javax.ws.rs.ext.Provider

import jetbrains.exodus.database.exceptions.SimplePropertyValidationException
import jetbrains.gap.resource.error.ApiError
import jetbrains.youtrack.gaprest.exception.invalidFieldDescription
import jetbrains.youtrack.gaprest.exception.invalidFieldError

@Provider
open class SimplePropertyValidationExceptionMapper : ExceptionMapper<SimplePropertyValidationException>, YouTrackGapExceptionMapper {
    override fun toResponse(exception: SimplePropertyValidationException): Response? {
        val type = getTypeByEntityID(exception.entityFieldHandler.entityId.typeId)
        val fieldName = exception.entityFieldHandler.fieldName

        return jsonResponse(400).entity(ApiError(invalidFieldError(type, fieldName), invalidFieldDescription(type, fieldName), exception.displayMessage, fieldName)).build()
    }
}
