/*
 * Builds two lookups keyed by language code once after construction: servlet paths of bundled JSON
 * translations, and lazily built REST URLs for custom locales. The bundled map backs both opening
 * a bundled stream and the URL lookup. When a language appears in both maps, the bundled entry
 * takes precedence over the custom one.
 */
package jetbrains.youtrack.localization.main

import java.io.InputStream
import java.util.Locale
import java.util.regex.Pattern

import javax.annotation.PostConstruct

import jetbrains.youtrack.api.l10n.TranslationsAware
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.config.centralManager

import org.springframework.stereotype.Service

import webr.framework.controller.BaseApplication
import webr.framework.url.UrlUtil

@Service("jsonTranslationAware")
class TranslationsAwareImpl : TranslationsAware{
  private val bundledUrls = HashMap<String, String>()
  private val customTranslationUrls = HashMap<String, () -> String>()

  @PostConstruct
  fun init() {
    val servletContext = BaseApplication.getServletContext()
    val translationFiles: Set<String> = servletContext.getResourcePaths("/static/translations/") ?: emptySet()
    val languages = localizer.supportedLocales.map { it.locale.language.toLowerCase() }.toSet()
    // For "/static/translations/locale_de.youtrack.json", group 1 is "de", and the file is kept
    // only if "de" is a supported language.
    val p = Pattern.compile(".*locale_(\\w\\w)\\.youtrack\\.json")
    for (translationFile in translationFiles) {
      p.matcher(translationFile).apply {
        if (this.find() && this.groupCount() == 1) {
          val language = this.group(1)
          if (languages.contains(language)) {
            if (translationFile.startsWith("/")) {
              // The path is stored without its leading slash, and getInputStreamForBundledLanguage
              // adds the slash back.
              bundledUrls[language] = translationFile.substring(1)
            } else {
              bundledUrls[language] = translationFile
            }
          }
        }
      }
    }
    val buildNumber = centralManager.getAppicationBuild()
    // The build number is read once at init, but each URL is built on every call by appending the
    // path elements lang, FRONTEND and the build number; the resource's upper-casing valueOf
    // accepts FRONTEND.
    localizer.customLocales.map { it.locale.language }.forEach { lang ->
      customTranslationUrls[lang] = {
        UrlUtil.getRestPathUri("translations")
          .addPathElements(lang, ClientSideTranslationPart.FRONTEND.name, buildNumber).toString()
      }
    }
  }

  override fun getInputStreamForBundledLanguage(language: String) : InputStream {
    return bundledUrls[language]?.let {
      BaseApplication.getServletContext().getResourceAsStream("/$it")
    } ?: throw IllegalStateException("Language $language is not bundled in default YT")
  }

  override fun getCustomTranslationsUrl(locale: Locale): String? {
    val lang = locale.language.toLowerCase()
    var url = bundledUrls[lang]
    if (url == null && customTranslationUrls.containsKey(lang)) {
      url = customTranslationUrls[lang]!!.invoke()
    }
    return url
  }
}
