/*
 * Base for read-only delegates keyed by a message id, with a covariant value type.
 */
package jetbrains.youtrack.api.l10n

import kotlin.properties.ReadOnlyProperty

abstract class LocalizationPropertyDelegate<out T>(val id: String) : ReadOnlyProperty<Any, T>
