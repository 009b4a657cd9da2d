/*
 * Property delegate yielding a function that passes its one argument with id to the localizer's
 * server-locale lookup.
 */
package jetbrains.youtrack.api.l10n

import kotlin.reflect.KProperty

class LocalizationProperty1Server(id: String) : LocalizationPropertyDelegate<(Any) -> String>(id) {

    override fun getValue(thisRef: Any, property: KProperty<*>): ((Any) -> String) = { localizer.localizedMsgInServerLocale(id, it) }
}
