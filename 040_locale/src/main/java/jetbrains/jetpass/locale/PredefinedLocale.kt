/*
 * Built-in locales identified only by a language code, used as both name and language; region is
 * always null.
 */
package jetbrains.jetpass.locale

import jetbrains.jetpass.api.settings.Locale

enum class PredefinedLocale(val lang: String) : Locale {

  ENGLISH("en"),
  GERMAN("de"),
  SPANISH("es"),
  FRENCH("fr"),
  RUSSIAN("ru"),
  JAPANESE("ja");

  override fun getName(): String = lang

  override fun getLanguage(): String = lang

  override fun getRegion(): Nothing? = null

}
