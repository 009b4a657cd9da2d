package jetbrains.youtrack.gaprest.exception

import javax.ws.rs.ClientErrorException
import javax.ws.rs.core.Response
import jetbrains.youtrack.api.l10n.localizer

/**
 * Client error whose message is localized once, at construction; the id and params are kept so
 * mappers can localize them again or fetch the default text.
 */
open class LocalizedClientErrorException(status: Response.Status,
                                         val localizedMessageId: String,
                                         vararg val messageParams: Any) :
    ClientErrorException(localizer.localizedMsg(localizedMessageId, *messageParams), status)
