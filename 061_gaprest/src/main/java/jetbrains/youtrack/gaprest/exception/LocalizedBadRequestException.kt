package jetbrains.youtrack.gaprest.exception

import javax.ws.rs.core.Response

/**
 * Localized client error fixed to HTTP 400 Bad Request.
 */
class LocalizedBadRequestException(messageId: String, vararg params: Any) :
    LocalizedClientErrorException(Response.Status.BAD_REQUEST, messageId, *params)
