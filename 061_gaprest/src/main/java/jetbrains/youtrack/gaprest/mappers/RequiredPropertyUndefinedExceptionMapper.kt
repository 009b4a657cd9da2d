/*
 * Reports an undefined required property as a 400. The error code is built from the entity's type
 * and the property name, and a warning is logged first.
 */
package jetbrains.youtrack.gaprest.mappers

import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper
import javax.ws.rs.ext.Provider

import jetbrains.gap.resource.error.ApiError
import jetbrains.youtrack.gaprest.exception.invalidFieldError

import kotlinx.dnq.RequiredPropertyUndefinedException

import mu.KLogging

@Provider
class RequiredPropertyUndefinedExceptionMapper : ExceptionMapper<RequiredPropertyUndefinedException>, YouTrackGapExceptionMapper {
    override fun toResponse(exception: RequiredPropertyUndefinedException): Response? {
        logger.warn("required property exception", exception)

        val message = exception.message
        val entity = exception.entity.entity
        // The exception message fills two ApiError arguments, and the property name becomes the
        // error's field.
        val error = ApiError(invalidFieldError(entity.type, exception.property.name), message!!, message, exception.property.name)
        return jsonResponse(400).entity(error).build()
    }

    companion object: KLogging()
}
