// Stand-in for the MPS internationalization runtime (jetbrains.mps.internationalization.runtime),
// written from the project's callers.
package jetbrains.mps.internationalization.runtime;

import java.util.Locale;

/**
 * A locale the localizer has messages for, with the name it is shown under (the locale's own
 * name for itself, e.g. "Deutsch (Deutschland)"). Two entries are equal when their locales are.
 */
public class LocaleEntry {
  private final Locale locale;
  private final String name;

  public LocaleEntry(Locale locale) {
    this.locale = locale;
    this.name = locale.getDisplayName(locale);
  }

  public Locale getLocale() {
    return locale;
  }

  public String getName() {
    return name;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof LocaleEntry && ((LocaleEntry) o).locale.equals(locale);
  }

  @Override
  public int hashCode() {
    return locale.hashCode();
  }

  @Override
  public String toString() {
    return locale.toString();
  }
}
