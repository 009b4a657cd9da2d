package jetbrains.youtrack.gaprest.exception

import javax.ws.rs.core.Response

/**
 * Localized client error fixed to HTTP 404 Not Found.
 */
class LocalizedNotFoundException(messageId: String, vararg params: Any) :
    LocalizedClientErrorException(Response.Status.NOT_FOUND, messageId, *params)
