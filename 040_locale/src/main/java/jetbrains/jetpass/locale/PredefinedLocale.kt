package jetbrains.jetpass.locale

import jetbrains.jetpass.api.settings.Locale

/**
 * Name and language are both the bare code, with no region.
 */
enum class PredefinedLocale(val lang: String) : Locale {

  ENGLISH("en"),
  GERMAN("de"),
  SPANISH("es"),
  FRENCH("fr"),
  RUSSIAN("ru"),
  JAPANESE("ja");

  override val name: String
    get() = lang

  override val language: String
    get() = lang

  override val region: Nothing?
    get() = null

}
