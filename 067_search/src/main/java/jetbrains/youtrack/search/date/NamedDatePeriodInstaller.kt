/*
 * Fills the "DATE_PERIOD" tree with a NamedDatePeriodFieldValue for every named period. Each
 * period is keyed by its name in the application locale and in the default locale. On a locale
 * change, the entries for the old locale are removed and entries for the new one are added.
 */
package jetbrains.youtrack.search.date

import java.util.Locale

import jetbrains.charisma.installation.localizationService
import jetbrains.charisma.parser.filter.PrefixTreeInstaller
import jetbrains.charisma.persistent.ApplicationMetaDataImpl
import jetbrains.mps.internationalization.runtime.LocaleUtil
import jetbrains.youtrack.api.l10n.ITranslator
import jetbrains.youtrack.api.parser.IPrefixTreeInstaller
import org.springframework.stereotype.Service

@Service
class NamedDatePeriodInstaller : PrefixTreeInstaller<Any, Any>("DATE_PERIOD"), IPrefixTreeInstaller, ITranslator {
    override fun install() {
        val locale = ApplicationMetaDataImpl.getLocale()
        addAll(locale)
    }

    private fun addAll(locale: Locale) {
        val isDefaultLocale = localizationService.isDefaultLocale(locale)
        for (period in NamedDatePeriod.getPeriods()) {
            // A non-default locale gets its own name in addition to the default name, so
            // default-locale names keep matching. The default locale is added only once.
            if (!isDefaultLocale) {
                add(treeKey, period.getNameInLocale(locale), NamedDatePeriodFieldValue(period))
            }
            add(treeKey, period.getNameInLocale(LocaleUtil.DEFAULT_LOCALE), NamedDatePeriodFieldValue(period))
        }
    }

    private fun removeAll(locale: Locale) {
        val isDefaultLocale = localizationService.isDefaultLocale(locale)
        for (period in NamedDatePeriod.getPeriods()) {
            if (!isDefaultLocale) {
                // Entries are removed by name alone, with a null value, mirroring the keys used in
                // addAll.
                remove(treeKey, period.getNameInLocale(locale), null)
            }
            remove(treeKey, period.getNameInLocale(LocaleUtil.DEFAULT_LOCALE), null)
        }
    }

    override fun toLocale(fromLocale: Locale, toLocale: Locale) {
        localizationService.setTranslationStatus("Updating named date periods.")
        // Removal must come first. removeAll also drops the default-locale names, so adding first
        // and then removing would leave those names missing.
        removeAll(fromLocale)
        addAll(toLocale)
    }

    override fun getOrdinal(): Int {
        return 100
    }
}
