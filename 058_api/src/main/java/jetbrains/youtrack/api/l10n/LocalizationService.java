/*
 * Contract for the server locale. It reports the server locale and whether a locale is the
 * default, starts a locale change, and tracks the status, target locale and error message of a
 * translation in progress.
 */
package jetbrains.youtrack.api.l10n;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface LocalizationService {
  boolean isDefaultLocale();

  boolean isDefaultLocale(Locale locale);

  boolean isTranslationInProgress();

  void init();

  void setTranslationStatus(String translationStatus);

  String getTranslationStatus();

  @Nullable
  String getTranslationErrorMessage();

  void changeLocale(Locale locale);

  @Nullable
  Locale getTargetLocale();

  @NotNull
  Locale getServerLocale();
}
