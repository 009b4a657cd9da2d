package jetbrains.youtrack.gaprest.exception

import javax.ws.rs.core.Response

/**
 * Localized client error fixed to HTTP 403 Forbidden.
 */
class LocalizedForbiddenException(messageId: String, vararg params: Any) :
    LocalizedClientErrorException(Response.Status.FORBIDDEN, messageId, *params)
