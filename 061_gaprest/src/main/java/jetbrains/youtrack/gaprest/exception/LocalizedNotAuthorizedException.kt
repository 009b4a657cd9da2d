package jetbrains.youtrack.gaprest.exception

import javax.ws.rs.core.Response

/**
 * Localized client error fixed to HTTP 401 Unauthorized.
 */
class LocalizedNotAuthorizedException(messageId: String, vararg params: Any) :
    LocalizedClientErrorException(Response.Status.UNAUTHORIZED, messageId, *params)
