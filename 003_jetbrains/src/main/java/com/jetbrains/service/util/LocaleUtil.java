/*
 * Converts between a comma-separated list of language tags and a collection of Locale objects.
 */
package com.jetbrains.service.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public class LocaleUtil {
  public static final String LOCALE_DELIMITER = ",";

  @NotNull
  public static Collection<Locale> parseLocales(String localeListAsString) {
    final Collection<Locale> resultList = new ArrayList<>();

    if (localeListAsString != null) {
      // For example, " en-US, ,de " gives [en-US, de]: parts are trimmed, blank parts are dropped,
      // and null input gives an empty list.
      final String[] locales = localeListAsString.trim().split(LOCALE_DELIMITER);

      for (String locale : locales) {
        if (!locale.trim().isEmpty()) {
          resultList.add(Locale.forLanguageTag(locale.trim()));
        }
      }
    }

    return resultList;
  }

  @NotNull
  public static String toLocaleString(@NotNull Collection<Locale>  locales) {
    final StringBuilder sb = new StringBuilder();
    // Tags are joined with a bare comma, and an empty collection gives an empty string.
    if (!locales.isEmpty()) {
      for (Locale locale: locales) {
        if (sb.length() > 0) {
          sb.append(LOCALE_DELIMITER);
        }
        sb.append(locale.toLanguageTag());
      }
    }

    return sb.toString();
  }
}
