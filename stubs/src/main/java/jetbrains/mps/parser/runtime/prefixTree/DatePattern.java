/*
 * Stand-in for the MPS parser runtime (prefix trees), written from the project's callers.
 */
package jetbrains.mps.parser.runtime.prefixTree;

/**
 * One way of writing a date or a time literal, such as "yyyy-MM-dd" or "HH:mm". Letters stand for
 * digits of a field (yyyy: four-digit year; MM, dd, HH: one or two digits; mm, ss: two digits);
 * any other character must be typed as is.
 */
public class DatePattern {
  public static final DatePattern YEAR_MONTH_DAY = new DatePattern("year-month-day", "yyyy-MM-dd");
  public static final DatePattern YEAR_MONTH = new DatePattern("year-month", "yyyy-MM");
  public static final DatePattern MONTH_DAY = new DatePattern("month-day", "MM-dd");
  public static final DatePattern HOURS_MINUTES = new DatePattern("hours-minutes", "HH:mm");
  public static final DatePattern HOURS_MINUTES_SECONDS = new DatePattern("hours-minutes-seconds", "HH:mm:ss");
  public static final DatePattern[] ALL = {YEAR_MONTH_DAY, YEAR_MONTH, MONTH_DAY, HOURS_MINUTES, HOURS_MINUTES_SECONDS};

  static final int NO_MATCH = 0;
  static final int PARTIAL = 1;
  static final int COMPLETE = 2;

  private final String key;
  private final String pattern;

  public DatePattern(String key, String pattern) {
    this.key = key;
    this.pattern = pattern;
  }

  /**
   * Name of the pattern, also its message key.
   */
  public String getKey() {
    return key;
  }

  public String getPattern() {
    return pattern;
  }

  /**
   * A time of day rather than a date.
   */
  public boolean isTime() {
    return pattern.indexOf('H') >= 0;
  }

  /**
   * Reads the text with this pattern. Returns COMPLETE and fills fields (year, month, day, hour,
   * minute, second; -1 where the pattern has no such field) when the text is a whole valid
   * literal, PARTIAL when it can still become one, NO_MATCH otherwise.
   */
  int match(CharSequence text, int[] fields) {
    for (int i = 0; i < fields.length; i++) {
      fields[i] = -1;
    }
    int t = 0;
    int p = 0;
    while (p < pattern.length()) {
      char letter = pattern.charAt(p);
      int run = 1;
      while (p + run < pattern.length() && pattern.charAt(p + run) == letter) {
        run++;
      }
      p += run;
      int field = fieldIndex(letter);
      if (field < 0) {
        // a separator, typed as is
        for (int i = 0; i < run; i++, t++) {
          if (t == text.length()) {
            return PARTIAL;
          }
          if (text.charAt(t) != letter) {
            return NO_MATCH;
          }
        }
        continue;
      }
      int min = letter == 'M' || letter == 'd' || letter == 'H' ? 1 : run;
      int value = 0;
      int digits = 0;
      while (digits < run && t < text.length() && Character.isDigit(text.charAt(t))) {
        value = value * 10 + Character.digit(text.charAt(t), 10);
        digits++;
        t++;
      }
      if (digits < min) {
        // too few digits: fine only while the text ends inside this field
        return t == text.length() ? PARTIAL : NO_MATCH;
      }
      if (!inRange(letter, value)) {
        // "0" is not a valid day, but "05" will be
        return t == text.length() && digits < run ? PARTIAL : NO_MATCH;
      }
      fields[field] = value;
      if (t == text.length() && p < pattern.length()) {
        return PARTIAL;
      }
    }
    return t == text.length() ? COMPLETE : NO_MATCH;
  }

  private static int fieldIndex(char letter) {
    switch (letter) {
      case 'y':
        return 0;
      case 'M':
        return 1;
      case 'd':
        return 2;
      case 'H':
        return 3;
      case 'm':
        return 4;
      case 's':
        return 5;
      default:
        return -1;
    }
  }

  private static boolean inRange(char letter, int value) {
    switch (letter) {
      case 'M':
        return value >= 1 && value <= 12;
      case 'd':
        return value >= 1 && value <= 31;
      case 'H':
        return value <= 23;
      case 'm':
      case 's':
        return value <= 59;
      default:
        return true;
    }
  }

  @Override
  public String toString() {
    return pattern;
  }
}
