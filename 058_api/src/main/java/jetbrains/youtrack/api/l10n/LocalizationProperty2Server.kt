/*
 * Reading the property yields a two-argument lambda that formats message id via localizer in the
 * server locale.
 */
package jetbrains.youtrack.api.l10n

import kotlin.reflect.KProperty

class LocalizationProperty2Server(id: String) : LocalizationPropertyDelegate<(Any, Any) -> String>(id) {
  override fun getValue(thisRef: Any, property: KProperty<*>) = { a: Any, b: Any -> localizer.localizedMsgInServerLocale(id, a, b) }
}
