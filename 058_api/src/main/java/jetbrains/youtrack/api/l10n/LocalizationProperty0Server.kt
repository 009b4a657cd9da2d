/*
 * Property delegate yielding a no-argument function that looks up the message for id in the server
 * locale.
 */
package jetbrains.youtrack.api.l10n

import kotlin.reflect.KProperty

class LocalizationProperty0Server(id: String) : LocalizationPropertyDelegate<() -> String>(id) {

    override fun getValue(thisRef: Any, property: KProperty<*>): () -> String = { localizer.localizedMsgInServerLocale(id) }
}
