package jetbrains.youtrack.jabber

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import jetbrains.youtrack.api.notifications.MessageSendListener
import jetbrains.youtrack.api.notifications.YoutrackJabberService

import org.jivesoftware.smack.AbstractXMPPConnection
import org.jivesoftware.smack.packet.Message
import org.springframework.stereotype.Service

/**
 * Sends Jabber messages through one XMPP connection (Smack 4.1), which JabberConnectionConfiguratorImpl
 * sets and replaces as the notification settings change (the shared service is bean
 * "jabberService"). Messages go out in the background, one after another; the listener learns the
 * message ids or the failure.
 */
@Service("jabberService")
class SmackJabberService : YoutrackJabberService {

    companion object {
        /**
         * One sender thread for all services.
         */
        private val sender: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "Jabber sender").apply { isDaemon = true }
        }
    }

    /**
     * The current connection; null while Jabber is off or not yet configured.
     */
    @Volatile
    var connection: AbstractXMPPConnection? = null

    override fun send(recipients: Array<String>, body: String) {
        send(recipients, body, JabberSendListenerAdapter())
    }

    override fun send(recepient: String, body: String) {
        send(arrayOf(recepient), body)
    }

    override fun send(recepient: String, body: String, listener: MessageSendListener) {
        send(arrayOf(recepient), body, listener)
    }

    override fun send(recipients: Array<String>, body: String, listener: MessageSendListener) {
        sender.execute {
            try {
                val ids = sendNow(recipients, body)
                listener.ok(ids)
            } catch (e: Exception) {
                listener.error(e)
            }
        }
    }

    private fun sendNow(recipients: Array<String>, body: String): Array<String> {
        val conn = connection
        if (conn == null || !conn.isConnected || !conn.isAuthenticated) {
            throw IllegalStateException("Jabber is not connected; check the Jabber settings")
        }
        return recipients.map { recipient ->
            val message = Message(recipient, Message.Type.chat)
            message.body = body
            conn.sendStanza(message)
            message.stanzaId
        }.toTypedArray()
    }
}
