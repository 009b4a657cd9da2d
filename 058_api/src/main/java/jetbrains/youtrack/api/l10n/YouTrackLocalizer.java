package jetbrains.youtrack.api.l10n;

import java.util.Locale;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

/**
 * The localizer of the application (bean "localizer"): messages in the current user's locale, and
 * in the server locale, which the localization service (bean "localizationController") keeps.
 */
public class YouTrackLocalizer extends Localizer {

  /**
   * The locale the server runs in, read from the localization service on every call.
   */
  public Locale getServerLocale() {
    return ((LocalizationService) ServiceLocator.getBean("localizationController")).getServerLocale();
  }

  /**
   * The message in the server locale.
   */
  public String localizedMsgInServerLocale(String id, Object... args) {
    return getMsgInLocale(id, getServerLocale(), args);
  }
}
