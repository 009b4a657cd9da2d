package jetbrains.youtrack.jabber.bot.processors

import java.util.Locale

import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.jabber.bot.JabberMessageListener

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

/**
 * The help that the bot's answers point to (JabberMessageListener.helpMessage): "/help" or "/?" gets the list of
 * what the bot takes.
 */
@Service
class HelpMessageProcessor : HardcodedMessageProcessor(), IMessageProcessor {

    override fun getOrdinal(): Int = 1

    @Autowired
    lateinit var messageListener: JabberMessageListener

    override fun getPossibleMessagesInLocale(locale: Locale): Set<String> =
            setOf("/" + localizer.localizedMsg("jetbrains.youtrack.jabberbot.help"), "/?")

    override fun internalProcess(message: String) {
        messageListener.sendMessageToUser(localizer.localizedMsg("HelpMessageProcessor.Help"))
    }
}
