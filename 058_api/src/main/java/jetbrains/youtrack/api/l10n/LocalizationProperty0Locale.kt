/*
 * Property delegate yielding a function that looks up the message for id in the locale it
 * receives.
 */
package jetbrains.youtrack.api.l10n

import java.util.Locale
import kotlin.reflect.KProperty

class LocalizationProperty0Locale(id: String) : LocalizationPropertyDelegate<(Locale) -> String>(id) {
    override fun getValue(thisRef: Any, property: KProperty<*>): (Locale) -> String = { localizer.getMsgInLocale(id, it) }
}
