/*
 * Enum values that give display text in the current or a given locale.
 */
package jetbrains.youtrack.api.l10n;

import java.util.Locale;

public interface TranslatableEnum {
  String presentation();

  String presentation(Locale locale);
}
