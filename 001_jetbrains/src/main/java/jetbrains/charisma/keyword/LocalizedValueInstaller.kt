/*
 * Base for prefix-tree installers that register one localized value under its translated name. If
 * the locale counts as the default, the value is also registered under its default-locale name.
 * Subclasses supply the message key and build a value for each locale.
 */
package jetbrains.charisma.keyword

import java.util.Locale
import jetbrains.charisma.installation.localizationService
import jetbrains.charisma.parser.filter.PrefixTreeInstaller
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue
import jetbrains.mps.internationalization.runtime.LocaleUtil
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.parser.IPrefixTreeInstaller
import kotlinx.dnq.XdEntity

abstract class LocalizedValueInstaller<T : XdEntity, V : BaseFieldValue<*>>(treeName: String) :
        PrefixTreeInstaller<T, V>(treeName), IPrefixTreeInstaller {

    protected abstract fun createValue(locale: Locale, shouldSuggest: Boolean): V

    protected abstract fun getKey(): String

    protected fun getValueName(locale: Locale): String = localizer.getMsgInLocale(getKey(), locale)

    override fun install() {
        install(localizer.serverLocale)
    }

    fun uninstall(locale: Locale) {
        // Removes both names install may add; the default-locale name is removed even if it was
        // never added.
        remove(treeKey, getValueName(locale), null)
        remove(treeKey, getValueName(LocaleUtil.DEFAULT_LOCALE), null)
    }

    fun install(locale: Locale) {
        val value = createValue(locale, true)
        add(treeKey, value.name, value)

        // The extra entry is built with shouldSuggest false. It is skipped when its name equals
        // the localized one, so no name is added twice.
        if (localizationService.isDefaultLocale(locale)) {
            val defaultValue = createValue(LocaleUtil.DEFAULT_LOCALE, false)
            if (value.name != defaultValue.name) {
                add(treeKey, defaultValue.name, defaultValue)
            }
        }
    }
}
