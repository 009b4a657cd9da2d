package jetbrains.charisma.smartui.parser.search;

import java.util.Locale;
import jetbrains.youtrack.api.l10n.TranslatableEnum;
import org.jetbrains.annotations.Nullable;

/**
 * Translates one value of a saved search query from one locale to another, when it knows the
 * value; the pool asks its translators in turn until one answers.
 */
public interface ValueTranslator {
  /**
   * The value's text in localeTo, or null when this translator does not know the value.
   */
  @Nullable
  String translateValue(Object value, String valueNodeIdentifier, Locale fromLocale, Locale locale, Iterable<TranslatableEnum> translatableEnums);
}
