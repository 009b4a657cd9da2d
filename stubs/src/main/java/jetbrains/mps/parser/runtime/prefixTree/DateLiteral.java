/*
 * Stand-in for the MPS parser runtime (prefix trees), written from the project's callers.
 */
package jetbrains.mps.parser.runtime.prefixTree;

import java.util.TimeZone;

/**
 * A date or time literal read from a query, such as "2023-05-01" or "14:30". Fields the pattern
 * does not have are -1.
 */
public class DateLiteral {
  private final DatePattern node;
  private final String format;
  private final int year;
  private final int month;
  private final int day;
  private final int hour;
  private final int minute;
  private final int second;

  public DateLiteral(DatePattern node, String format, int year, int month, int day, int hour, int minute, int second) {
    this.node = node;
    this.format = format;
    this.year = year;
    this.month = month;
    this.day = day;
    this.hour = hour;
    this.minute = minute;
    this.second = second;
  }

  /**
   * The pattern the literal was read with.
   */
  public DatePattern getNode() {
    return node;
  }

  /**
   * How the pattern is presented to users.
   */
  public String getFormat() {
    return format;
  }

  public int getYear() {
    return year;
  }

  public int getMonth() {
    return month;
  }

  public int getDay() {
    return day;
  }

  public int getHour() {
    return hour;
  }

  public int getMinute() {
    return minute;
  }

  public int getSecond() {
    return second;
  }

  /**
   * The literal written out in full with its pattern, such as "2023-05-01" for "2023-5-1". A
   * literal names wall-clock fields, so the text is the same in every time zone.
   */
  public String getSuggestion(TimeZone zone) {
    String pattern = node.getPattern();
    StringBuilder result = new StringBuilder();
    int p = 0;
    while (p < pattern.length()) {
      char letter = pattern.charAt(p);
      int run = 1;
      while (p + run < pattern.length() && pattern.charAt(p + run) == letter) {
        run++;
      }
      p += run;
      int value = fieldValue(letter);
      if (value == Integer.MIN_VALUE) {
        for (int i = 0; i < run; i++) {
          result.append(letter);
        }
      } else {
        String digits = String.valueOf(value);
        for (int i = digits.length(); i < Math.max(run, 2); i++) {
          result.append('0');
        }
        result.append(digits);
      }
    }
    return result.toString();
  }

  private int fieldValue(char letter) {
    switch (letter) {
      case 'y':
        return year;
      case 'M':
        return month;
      case 'd':
        return day;
      case 'H':
        return hour;
      case 'm':
        return minute;
      case 's':
        return second;
      default:
        return Integer.MIN_VALUE;
    }
  }

  @Override
  public String toString() {
    return getSuggestion(TimeZone.getDefault());
  }
}
