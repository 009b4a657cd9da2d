// Stand-in for the MPS dates runtime library (jetbrains.mps.baseLanguage.dates.runtime),
// written from the calls this project makes to it.
package jetbrains.mps.baseLanguage.dates.runtime;

import java.util.Locale;
import org.joda.time.DateTime;
import org.joda.time.DateTimeFieldType;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormatter;

/**
 * Operations on instants. An instant is held as epoch milliseconds (a Long, null for "no
 * date") and converted to a Joda DateTime in a time zone for printing and field arithmetic.
 */
public class DateTimeOperations {

  private DateTimeOperations() {
  }

  public static boolean isNull(Long instant) {
    return instant == null;
  }

  public static boolean isNotNull(Long instant) {
    return instant != null;
  }

  /**
   * Compares two instants after cutting both down to the given precision (the field is the
   * smallest one that counts; millisOfSecond compares exactly), in the default time zone. EQ and
   * NE treat null as "no date" (equal only to null); the ordering comparisons are false when
   * either side is null.
   */
  public static boolean compare(Long a, CompareType type, Long b, DateTimeFieldType precision) {
    if (a == null || b == null) {
      switch (type) {
        case EQ:
          return a == b;
        case NE:
          return a != b;
        default:
          return false;
      }
    }
    long x = truncate(a, precision);
    long y = truncate(b, precision);
    switch (type) {
      case EQ:
        return x == y;
      case NE:
        return x != y;
      case LT:
        return x < y;
      case LE:
        return x <= y;
      case GT:
        return x > y;
      default:
        throw new IllegalArgumentException(String.valueOf(type));
    }
  }

  private static long truncate(long instant, DateTimeFieldType precision) {
    if (precision == null || precision == DateTimeFieldType.millisOfSecond()) {
      return instant;
    }
    return new DateTime(instant).property(precision).roundFloorCopy().getMillis();
  }

  /**
   * The instant in the given time zone; null stays null.
   */
  public static DateTime convert(Long instant, DateTimeZone zone) {
    return (instant == null ? null : new DateTime(instant.longValue(), zone));
  }

  /**
   * The instant of the date-time as epoch milliseconds; null stays null.
   */
  public static Long convert(DateTime dateTime) {
    return (dateTime == null ? null : Long.valueOf(dateTime.getMillis()));
  }

  /**
   * The length of the period in milliseconds (periods of fixed-length fields only); null stays
   * null.
   */
  public static Long convert(Period period) {
    return (period == null ? null : Long.valueOf(period.toStandardDuration().getMillis()));
  }

  /**
   * The date-time formatted in the given locale (the formatter's own locale when null); null
   * prints as null.
   */
  public static String print(DateTime dateTime, DateTimeFormatter formatter, Locale locale) {
    if (dateTime == null) {
      return null;
    }
    return (locale == null ? formatter : formatter.withLocale(locale)).print(dateTime);
  }

  /**
   * Parses the text with the formatter in the given time zone and locale (each left as the
   * formatter has it when null). Text the formatter rejects gives defaultValue when that is not
   * null, else the formatter's IllegalArgumentException.
   */
  public static DateTime parseDateTime(String text, DateTimeFormatter formatter, DateTimeZone zone, Locale locale, DateTime defaultValue) {
    DateTimeFormatter f = formatter;
    if (zone != null) {
      f = f.withZone(zone);
    }
    if (locale != null) {
      f = f.withLocale(locale);
    }
    try {
      return f.parseDateTime(text);
    } catch (IllegalArgumentException e) {
      if (defaultValue != null) {
        return defaultValue;
      }
      throw e;
    }
  }
}
