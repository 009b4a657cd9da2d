package jetbrains.youtrack.api.l10n;

import java.util.Locale;

public interface ITranslator {
  /**
   * Values returned by getOrdinal. The gaps between 50, 100 and 200 leave room to slot other
   * translators in between.
   */
  public static final int PERSISTENT_DATA_TRANSLATOR_ORDINAL = 50;
  public static final int IN_MEMORY_DATA_TRANSLATOR_ORDINAL = 100;
  public static final int AFTER_CHANGING_LOCALE_TRANSLATOR_ORDINAL = 200;

  /**
   * Translates object (e.g. entity or enum) into the locale given.
   * All entity has default locale. To translate object to the default locale changeLocale with the same locale could be called.
   * Translation to default locale is useful to make undo changes for locale changing.
   * Note, implementation must handle itself calling translate method for object/locale that was already translated.
   */
  void toLocale(Locale sourceLocale, Locale targetLocale);

  int getOrdinal();
}
