/*
 * Registered as a JAX-RS provider, this turns a ClientErrorException into a JSON response that
 * keeps the exception's own HTTP status. The ApiError body holds the status reason phrase (empty
 * if null) and the message.
 */
package jetbrains.youtrack.gaprest.mappers

import javax.ws.rs.ClientErrorException
import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper
import javax.ws.rs.ext.Provider

import jetbrains.gap.resource.error.ApiError

@Provider
class WebAppExceptionMapper : ExceptionMapper<ClientErrorException>, YouTrackGapExceptionMapper {
    override fun toResponse(exception: ClientErrorException?): Response? = jsonResponse(exception!!.response.status)
        .entity(ApiError(exception.response.statusInfo.reasonPhrase ?: "", exception.message.orEmpty()))
        .build()
}
