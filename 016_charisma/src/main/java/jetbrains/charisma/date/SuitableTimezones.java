/*
 * Declares a source of Joda time zones: a list of them, a default, lookup by id and a
 * human-readable label.
 */
package jetbrains.charisma.date;

import java.util.List;

import org.joda.time.DateTimeZone;

public interface SuitableTimezones {

  public List<DateTimeZone> getTimezones();

  public DateTimeZone getDefault();

  public DateTimeZone getTimezone(String timezoneId);

  public String getHumanReadablePresentation(String timezoneId);
}
