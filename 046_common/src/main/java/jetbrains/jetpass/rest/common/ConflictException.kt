package jetbrains.jetpass.rest.common

import javax.ws.rs.WebApplicationException
import javax.ws.rs.core.Response

/**
 * A request that conflicts with the current state (HTTP 409). ConflictExceptionMapper writes it as
 * an ErrorJSON, with [code] as the error name when given and [field] as the field at fault.
 */
class ConflictException(
    message: String,
    errorCode: String? = null,
    val field: String? = null,
    cause: Throwable? = null
) : WebApplicationException(message, cause, Response.Status.CONFLICT) {
    val code: String? = errorCode
}
