/*
 * Property delegate yielding a function that passes its one argument with id to the localizer.
 */
package jetbrains.youtrack.api.l10n

import kotlin.reflect.KProperty

class LocalizationProperty1(id: String) : LocalizationPropertyDelegate<(Any) -> String>(id) {

    override fun getValue(thisRef: Any, property: KProperty<*>): (Any) -> String = { localizer.localizedMsg(id, it) }
}
