/*
 * Holds the locales the application offers: six built-in enum values, plus custom locales loaded
 * from subdirectories of a configured folder. Custom locales are kept in a sorted map keyed by
 * directory name. setCustomLocalesLocation replaces that map, and fromTagNullable and
 * getCustomTranslationFile read it, so custom entries resolve only after that call. Translation
 * files are served only from a custom locale's own directory.
 */
package jetbrains.jetpass.locale

import java.io.BufferedInputStream
import java.io.File
import java.io.FileFilter
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.InputStream
import java.util.TreeMap
import java.util.regex.Pattern

import jetbrains.jetpass.api.settings.Locale

import mu.KLogging

import org.apache.commons.io.FilenameUtils
import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component

@Component("localeManager")
@Scope("local")
class LocaleContainer {

  inner class LocaleEntry(val dir: File) : Locale {
    private val name: String = dir.name
    private val region: String
    private val lang: String
    override fun getName(): String = name
    override fun getRegion(): String = region
    init {
      // directory names are "<lang>_<REGION>" or "<lang>-<REGION>"
      val langWithRegion = name.split('_', '-').dropLastWhile { it.isEmpty() }
      lang = langWithRegion[0].lowercase()
      // When built through setCustomLocalesLocation, LOCALE_PATTERN guarantees two parts, so
      // "pt_BR" gives lang "pt" and region "BR".
      region = langWithRegion[1]
    }

    override fun getLanguage(): String = lang
  }

  /**
   * Replaced as a whole on each successful load rather than mutated.
   */
  private var customLocales = TreeMap<String, LocaleEntry>()

  /**
   * Built-in locales come first, then custom ones in directory-name order.
   */
  val availableLocales: Sequence<Locale>
    get() = (PredefinedLocale.values().asSequence<Locale>() + customLocales.values.asSequence())

  val default: Locale
    get() = PredefinedLocale.ENGLISH

  fun fromTag(name: String?): Locale {
    return fromTagNullable(name) ?: default
  }

  fun fromTagNullable(name: String?): Locale? {
    if (name == null || name.isEmpty()) {
      return null
    }
    // predefined locales are matched by the language part only
    val lang = name.split("_", "-", limit = 2)[0]
    // "de_AT" resolves to GERMAN even if a custom "de_AT" directory exists; the custom lookup uses
    // the whole tag, case-sensitively.
    return PredefinedLocale.values().find { it.lang.lowercase() == lang.lowercase() } ?: customLocales[name]
  }

  fun getCustomTranslation(locale: Locale, translationFileName: String): InputStream? {
    val customTranslationFile = getCustomTranslationFile(locale, translationFileName)
    if (customTranslationFile != null) {
      try {
        // The caller must close the stream; a file deleted after the exists check yields null.
        return BufferedInputStream(FileInputStream(customTranslationFile))
      } catch (e: FileNotFoundException) {
        return null
      }

    } else {
      return null
    }
  }

  fun getCustomTranslationFile(locale: Locale, translationFileName: String): File? {
    // Built-in names like "en" lack a separator, so they never match a custom key and always yield
    // null.
    val entry = locale.name?.let { customLocales[it] }
    if (entry != null) {
      // getName keeps only the last path component, so lookup stays inside the locale directory.
      val json = File(entry.dir, FilenameUtils.getName(translationFileName))
      if (json.exists()) {
        return json
      } else return null
    } else return null
  }

  fun setCustomLocalesLocation(customLocalesLocation: String?) {
    if (customLocalesLocation == null || customLocalesLocation.isEmpty()) {
      return
    }
    logger.info { "Loading languages from: $customLocalesLocation" }
    val customLocalesDir = File(customLocalesLocation)
    if (customLocalesDir.exists() && customLocalesDir.isDirectory) {
      // On failure, including a null listing hitting !!, the previous map stays.
      runCatching {
        customLocales = customLocalesDir.listFiles(FileFilter { it.isDirectory && LOCALE_PATTERN.matcher(it.name).matches() })!!
            .asSequence().map { localeDir ->
              val entry = LocaleEntry(localeDir)
              val customLocaleName = entry.name
              logger.info { "Loaded custom locale: $customLocaleName" }
              customLocaleName to entry
            }.toMap(TreeMap())
      }.onFailure { ex ->
        logger.error(ex) { "Failed to load custom locales" }
      }
    } else {
      logger.info { "No translations found" }
    }
  }

  companion object : KLogging() {
    /**
     * For example "pt_BR" and "pt-BR" match, but "pt_br" and "pt" do not.
     */
    private val LOCALE_PATTERN = Pattern.compile("[a-z]+[_-][A-Z]+")
  }
}
