/*
 * Describes a named time span with optional millisecond bounds, a reference date, and a membership
 * test for timestamps.
 */
package jetbrains.charisma.smartui.parser.date;

import java.util.TimeZone;

import org.joda.time.DateTime;

public interface DatePeriod {
    String getName(TimeZone timeZone);

    String getDescription();

    Long getFrom();

    Long getTo();

    DateTime getReferenceDate();

    boolean matches(Long date);
}
