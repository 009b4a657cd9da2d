/*
 * Base for translators; getInLocale fetches the "localizer" bean on each call and returns its
 * message for the key in the given locale.
 */
package jetbrains.youtrack.api.l10n;

import java.util.Locale;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public abstract class BaseTranslator {
  public String getInLocale(String key, Locale locale) {
    return ((Localizer) ServiceLocator.getBean("localizer")).getMsgInLocale(key, locale);
  }
}
