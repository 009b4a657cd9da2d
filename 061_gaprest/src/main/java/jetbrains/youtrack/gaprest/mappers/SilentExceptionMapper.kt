/*
 * Generic base that maps an exception of the given type to a 400 with the configured error code
 * and the exception's message, without logging anything.
 */
package jetbrains.youtrack.gaprest.mappers

import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper

import jetbrains.gap.resource.error.ApiError

open class SilentExceptionMapper<Type : Exception>(val error: String = "bad_request") : ExceptionMapper<Type>, YouTrackGapExceptionMapper {


    override fun toResponse(exception: Type?): Response? {
        return jsonResponse(400).entity(ApiError(error, message = exception!!.message!!)).build()
    }
}
