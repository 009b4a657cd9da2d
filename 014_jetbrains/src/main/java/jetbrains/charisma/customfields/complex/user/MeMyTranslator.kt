/*
 * Handles each locale conversion by calling singleUserFieldType.installInLocale with the source
 * and target locales, and reports a fixed ordinal of 100.
 */
package jetbrains.charisma.customfields.complex.user

import java.util.Locale
import jetbrains.youtrack.api.l10n.ITranslator
import org.springframework.stereotype.Component

@Component
class MeMyTranslator : ITranslator {
    override fun toLocale(fromLocale: Locale, locale: Locale) {
        singleUserFieldType.installInLocale(fromLocale, locale)
    }

    override fun getOrdinal(): Int =
        100
}
