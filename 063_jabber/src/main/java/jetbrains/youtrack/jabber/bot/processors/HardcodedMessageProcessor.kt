package jetbrains.youtrack.jabber.bot.processors

import java.util.Locale

import jetbrains.youtrack.api.l10n.localizer

/**
 * A processor for fixed bot commands (like "/stat"): it takes a message that is, ignoring case,
 * one of its commands in the user's locale or in English.
 */
abstract class HardcodedMessageProcessor : IMessageProcessor {

    abstract fun getPossibleMessagesInLocale(locale: Locale): Set<String>

    abstract fun internalProcess(message: String)

    override fun tryProcess(message: String): Boolean {
        val locales = linkedSetOf(localizer.locale, Locale.ENGLISH)
        val matches = locales.any { locale -> getPossibleMessagesInLocale(locale).any { it.equals(message, ignoreCase = true) } }
        if (!matches) {
            return false
        }
        internalProcess(message)
        return true
    }
}
