/*
 * Property delegate yielding a no-argument function that looks up the message for id.
 */
package jetbrains.youtrack.api.l10n

import kotlin.reflect.KProperty

class LocalizationProperty0(id: String) : LocalizationPropertyDelegate<() -> String>(id) {

    override fun getValue(thisRef: Any, property: KProperty<*>): () -> String = { localizer.localizedMsg(id) }
}
