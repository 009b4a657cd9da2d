/*
 * Exposes server-side localized messages as function-valued properties, each bound to a message
 * key. Zero-argument ones return fixed text, and one-argument ones substitute the given value.
 */
package jetbrains.charisma

import jetbrains.youtrack.api.l10n.LocalizationMessagesContainer
import jetbrains.youtrack.api.l10n.localizeInServer0
import jetbrains.youtrack.api.l10n.localizeInServer1

object Localization : LocalizationMessagesContainer {

  public val project : () -> String by localizeInServer0("ProjectFieldValue.project")

  /**
   * The argument fills the named placeholder in this key, while moveToProject fills a numbered
   * one.
   */
  public val projectWithName : (Any) -> String by localizeInServer1("ProjectFieldValue.project_{name}")

  public val moveToProject : (Any) -> String by localizeInServer1("ProjectFieldValue.Move_to_project_{0}")

  public val cantSwitchOffFeatureFlag : () -> String by localizeInServer0("AbstractFeatureFlag._Can_t_switch_off_this_feature_flag")

  public val openRangeDescription : () -> String by localizeInServer0("OpenRangeValue.description")

}
