/*
 * Adapts a localization entry into a resource entity whose name, locale, language and id all read
 * from that entry.
 */
package jetbrains.charisma.persistent.globalSettings.locale

import com.fasterxml.jackson.annotation.JsonIgnore

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.mps.internationalization.runtime.LocaleEntry

open public class LocaleDescriptor(@JsonIgnore val entry: LocaleEntry? = null) : DelegateProvider<Entity>() {
  @jetbrains.gap.resource.Property
  var name = entry?.name

  // Yields "null" rather than null when there is no entry
  open val locale: String?
    get() = entry?.locale.toString()

  /**
   * Lower-cased language code, null without an entry.
   */
  open val language: String?
  get() {
    return entry?.locale?.language?.toLowerCase()
  }

  /**
   * The empty-string fallback applies only when an override of locale returns null.
   */
  override val id: String
    get() {
      return locale ?: ""
    }
}
