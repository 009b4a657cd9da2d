package jetbrains.youtrack.api.l10n;

import java.io.InputStream;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public interface TranslationsAware {
  /**
   * @param lang locale
   * @return url for internationalization entry
   */
  @Nullable
  String getCustomTranslationsUrl(Locale lang);

  /**
   * Stream for a resource bundle of a bundled language, as opposed to the custom translations URL.
   */
  InputStream getInputStreamForBundledLanguage(String resourceBundle);
}
