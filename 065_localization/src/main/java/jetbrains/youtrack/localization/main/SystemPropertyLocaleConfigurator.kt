/*
 * At application start, applies the locale named by the configuration parameter
 * jetbrains.youtrack.locale, if it is set, through the localization service; an unsupported value
 * is only logged as a warning.
 */
package jetbrains.youtrack.localization.main

import java.util.Locale

import jetbrains.charisma.installation.localizationService
import jetbrains.charisma.main.ConfigurationParameter
import jetbrains.youtrack.api.application.AppLifecycleListenerAdapter
import jetbrains.youtrack.api.l10n.localizer

import mu.KLogging

import org.springframework.stereotype.Service

@Service
class SystemPropertyLocaleConfigurator : AppLifecycleListenerAdapter() {
  companion object : KLogging()

  override fun start() {
    ConfigurationParameter.getParameter("jetbrains.youtrack.locale")?.let { localeProperty ->
      val fromProperty = localizer.supportedLocales.filter { (it.locale.toString().equals(localeProperty, true)) || (it.locale == Locale.forLanguageTag(localeProperty)) }
      if (fromProperty.isNotEmpty()) {
        logger.debug { "Applying locale from system property: $localeProperty" }
        fromProperty.forEach {
          localizationService.changeLocale(it.locale)
        }
      } else {
        logger.warn { "Requested locale $localeProperty is not supported and will be ignored" }
      }
    }
  }
}
