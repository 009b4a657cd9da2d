/*
 * Turns Jackson JSON mapping failures into HTTP responses. When isAnalytics holds it answers with
 * a bare 200. Otherwise a cause whose class has a registered mapper in the mappersContainer bean
 * goes to that mapper. Any other failure is logged and answered with a 400 whose ApiError nests
 * one child per step of the failing JSON path.
 */
package jetbrains.youtrack.gaprest.mappers

import com.fasterxml.jackson.databind.JsonMappingException

import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper
import javax.ws.rs.ext.Provider

import jetbrains.gap.resource.error.ApiError
import jetbrains.springframework.configuration.runtime.ServiceLocator

import mu.KLogging

@Provider
class JsonMappingExceptionMapper : ExceptionMapper<JsonMappingException>, YouTrackGapExceptionMapper {
    override fun toResponse(exception: JsonMappingException): Response? {
        if (isAnalytics) {
            return Response.status(200).build()
        }
        var rootField = ApiError("invalid_json")
        val cause = exception.cause
        if (cause != null) {
            // The mapper is looked up by the cause's runtime class.
            val handler = (ServiceLocator.getBean("mappersContainer") as MappersContainer).interceptedMappers[cause.javaClass]
            if (handler is ExceptionMapper<*>) {
                return (handler as ExceptionMapper<Throwable>).toResponse(cause)
            }
        }

        logger.error("Cannot map JSON at $requestInfo", exception)
        val path = exception.path
        // An empty path leaves the plain invalid_json error with no field or description.
        if (path.isNotEmpty()) {
            var childErrors = mutableListOf<ApiError>()
            rootField = ApiError("invalid_json", description = exception.message, field = path.first().fieldName,
                    childErrors = childErrors)
            // For path a.b.c, the root gets field a, its child gets b, and that child's child gets
            // c; the innermost list stays empty.
            for (reference in path.drop(1)) {
                val nextLevelChildErrors = mutableListOf<ApiError>()
                childErrors.add(ApiError(field = reference.fieldName, childErrors = nextLevelChildErrors))
                childErrors = nextLevelChildErrors
            }
        }
        return jsonResponse(400).entity(rootField).build()
    }

    companion object: KLogging()
}
