/*
 * Reading the property yields a four-argument lambda that passes message id and all four arguments
 * to localizer.
 */
package jetbrains.youtrack.api.l10n

import kotlin.reflect.KProperty

class LocalizationProperty4(id: String) : LocalizationPropertyDelegate<(Any, Any, Any, Any) -> String>(id) {
  override fun getValue(thisRef: Any, property: KProperty<*>) = { a: Any, b: Any, c: Any, d: Any -> localizer.localizedMsg(id, a, b, c, d) }
}
