// Stand-in for the MPS internationalization runtime (jetbrains.mps.internationalization.runtime),
// written from the project's callers.
package jetbrains.mps.internationalization.runtime;

import java.util.Locale;

public final class LocaleUtil {
  /**
   * The locale of the default messages: the one every other locale falls back to, and the server
   * locale stored when none is set.
   */
  public static final Locale DEFAULT_LOCALE = Locale.US;

  private LocaleUtil() {
  }
}
