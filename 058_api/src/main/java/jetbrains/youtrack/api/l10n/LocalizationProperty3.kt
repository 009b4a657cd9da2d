/*
 * Reading the property yields a three-argument lambda, so message id is localized only when the
 * lambda is called.
 */
package jetbrains.youtrack.api.l10n

import kotlin.reflect.KProperty

class LocalizationProperty3(id: String) : LocalizationPropertyDelegate<(Any, Any, Any) -> String>(id) {
  override fun getValue(thisRef: Any, property: KProperty<*>) = { a: Any, b: Any, c: Any -> localizer.localizedMsg(id, a, b, c) }
}
