/*
 * Lets an enum supply just a localization id, resolving its presentation in the server locale or a
 * given locale, and its name as the default message.
 */
package jetbrains.youtrack.api.l10n

import java.util.Locale

interface IdBasedTranslatableEnum : TranslatableEnum {
    val localizationId: String

    override fun presentation(): String {
        return localizer.localizedMsgInServerLocale(localizationId)
    }

    override fun presentation(locale: Locale): String {
        return localizer.getMsgInLocale(localizationId, locale)
    }

    fun getName(): String {
        return localizer.getDefaultMsg(localizationId)
    }
}
