/*
 * Turns a ConstraintsValidationException into a 400 JSON response listing one ApiError per cause.
 * Each cause contributes its entity type name, or "no-type", and an optional field name, which
 * choose between an entity-level and a field-level error.
 */
package jetbrains.youtrack.gaprest.mappers

import javax.servlet.http.HttpServletResponse
import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper
import javax.ws.rs.ext.Provider

import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException
import jetbrains.gap.resource.error.ApiError
import jetbrains.youtrack.gaprest.exception.invalidFieldDescription
import jetbrains.youtrack.gaprest.exception.invalidFieldError

import mu.KLogging

import org.springframework.web.util.HtmlUtils

@Provider
class ConstraintsValidationExceptionMapper : ExceptionMapper<ConstraintsValidationException>, YouTrackGapExceptionMapper {

    companion object : KLogging()

    override fun toResponse(exception: ConstraintsValidationException?): Response? {
        logger.warn("Constraints validation exception at " + getRequestInfo(), exception)
        /**
         * A null exception throws here, and any cause that is not a
         * DataIntegrityViolationException makes the cast below throw.
         */
        val errors = exception!!.causes.toList().map { cause ->
            val nodeException = cause as DataIntegrityViolationException
            val type = nodeException.entityId?.let { getTypeByEntityID(it.typeId) } ?: "no-type"
            val fieldName = nodeException.entityFieldHandler?.fieldName
            // HTML-escaping turns characters such as < and & into entities before the message is
            // placed in the error.
            val localizedMessage = HtmlUtils.htmlEscape(nodeException.displayMessage)
            if (fieldName == null) {
                ApiError(error = "$type-is-invalid", description = localizedMessage, error_description = localizedMessage)
            } else {
                ApiError(error = invalidFieldError(type, fieldName),
                        error_description = invalidFieldDescription(type, fieldName),
                        description = localizedMessage,
                        field = fieldName)
            }

        }
        /**
         * The outer error_description is copied only when there is exactly one inner error; with
         * two causes, for example, it is "".
         */
        return jsonResponse(HttpServletResponse.SC_BAD_REQUEST)
                .entity(ApiError(error = "invalid_properties",
                        error_description = errors.singleOrNull()?.error_description ?: "",
                        innerErrors = errors))
                .build()
    }
}
