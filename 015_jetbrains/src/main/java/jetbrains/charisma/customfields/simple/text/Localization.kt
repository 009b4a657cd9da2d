/*
 * Exposes a localized message, looked up by its key, used as the display name of the
 * string-to-text converter.
 */
package jetbrains.charisma.customfields.simple.text

import jetbrains.youtrack.api.l10n.LocalizationMessagesContainer
import jetbrains.youtrack.api.l10n.localize0

object Localization: LocalizationMessagesContainer {
    val stringToText: () -> String by localize0("converters.string_text")
}
