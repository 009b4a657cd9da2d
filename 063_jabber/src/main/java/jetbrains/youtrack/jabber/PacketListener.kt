/*
 * Receives incoming stanzas and hands chat messages with a non-blank body to the bot's message
 * listener inside a transient-store transaction. For each message, it swaps the thread's web-local
 * bean container for the one captured when this bean was created. In finally, it restores the
 * previous container or removes it, so the thread's scope is left as it was found. Any error while
 * handling is logged, not rethrown.
 */
package jetbrains.youtrack.jabber

import jetbrains.charisma.main.LocalScoped
import jetbrains.exodus.database.transactional
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.jabber.bot.JabberMessageListener
import mu.KLogging
import org.jivesoftware.smack.StanzaListener
import org.jivesoftware.smack.filter.AndFilter
import org.jivesoftware.smack.filter.StanzaFilter
import org.jivesoftware.smack.filter.StanzaTypeFilter
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.packet.Stanza
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service
import webr.framework.controller.WebLocalScope

@Service
@LocalScoped
class PacketListener : StanzaListener {

    companion object: KLogging()

    /**
     * Captured when the bean is created and installed for the length of each processPacket call.
     */
    private val beanContainer = WebLocalScope.getContainer()

    @Autowired
    lateinit var jabberMessageListener: JabberMessageListener

    /**
     * An AndFilter around a single type filter, so it passes only Message stanzas. A new filter is
     * built on each read.
     */
    val filter: StanzaFilter
        get() = AndFilter(StanzaTypeFilter(Message::class.java))


    override fun processPacket(packet: Stanza) {
        if (packet is Message) {
            // Read without creating a container, so finally can tell whether to restore one or
            // remove it.
            val oldContainer = WebLocalScope.getContainerDontCreate()
            try {
                WebLocalScope.setLocalBeanContainer(beanContainer)
                var messageBody: String? = null

                // If reading the body fails, it stays null, and the chat branch below then drops
                // the message.
                try {
                    messageBody = packet.getBody()
                } catch (ignored: Throwable) {
                }

                // Messages of any other type pass through without action.
                if (packet.getType() == Message.Type.chat) {

                    if (messageBody == null || messageBody.isBlank()) {
                        return
                    }
                    DnqUtils.getTransientStore().transactional { jabberMessageListener.onMessageReceived(packet) }
                }
            } catch (ex: Throwable) {
                logger.error(ex) { "Problems with message send" }
            } finally {
                if (oldContainer != null) {
                    WebLocalScope.setLocalBeanContainer(oldContainer)
                } else {
                    WebLocalScope.removeLocalBeanContainer()
                }
            }
        }
    }

}
