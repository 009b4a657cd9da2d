/*
 * Base send listener that only logs outcomes: failures at error level with the exception,
 * successes at debug level with the recipients.
 */
package jetbrains.youtrack.jabber

import jetbrains.youtrack.api.notifications.MessageSendListener
import jetbrains.youtrack.api.notifications.YoutrackJabberService

open class JabberSendListenerAdapter : MessageSendListener {
    override fun error(exception: Exception) {
        if (YoutrackJabberService.log.isErrorEnabled) {
            YoutrackJabberService.log.error("Error sending jabber message.", exception)
        }
    }

    override fun ok(recipients: Array<String>) {
        // The recipient text is built only when debug is on. For example, recipients a and b log
        // as "[a] [b] " with a trailing space.
        if (YoutrackJabberService.log.isDebugEnabled) {
            val users = StringBuilder()
            for (recipient in recipients) {
                users.append("[").append(recipient).append("] ")
            }
            YoutrackJabberService.log.debug("Send jabber notification to $users")
        }
    }
}
