package jetbrains.charisma.timeTracking;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Locale;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.api.commands.ICommandExecutor;
import jetbrains.youtrack.api.commands.ICommandExecutorFactory;
import jetbrains.youtrack.api.parser.IContext;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

/**
 * The "timeTrackingProvider" bean: periods of work time ("1w 2d 3h 30m") on a calendar of
 * hoursADay hours a day and daysAWeek working days a week (Monday on), and the work items of issues.
 * The tree holds no work item model (no work item types, no time tracking settings of projects), so
 * time tracking is off in every project, there are no work items and the "work" command has no type.
 */
public class TimeTrackingProviderImpl implements TimeTrackingProvider {
  private int hoursADay = 8;
  private int daysAWeek = 5;

  public void setHoursADay(int hoursADay) {
    this.hoursADay = hoursADay;
  }

  public void setDaysAWeek(int daysAWeek) {
    this.daysAWeek = daysAWeek;
  }

  public int getHoursADay() {
    return hoursADay;
  }

  public int getDaysAWeek() {
    return daysAWeek;
  }

  /**
   * The minutes as weeks, days, hours and minutes of work time.
   */
  public Period getPeriod(int minutes) {
    int minutesADay = hoursADay * 60;
    int minutesAWeek = minutesADay * daysAWeek;
    int weeks = minutes / minutesAWeek;
    int days = minutes % minutesAWeek / minutesADay;
    int hours = minutes % minutesADay / 60;
    return new Period(0, 0, weeks, days, hours, minutes % 60, 0, 0);
  }

  public int getMinutes(Period period) {
    return ((period.getWeeks() * daysAWeek + period.getDays()) * hoursADay + period.getHours()) * 60 + period.getMinutes();
  }

  public boolean isWorkDay(Long date, DateTimeZone timeZone) {
    int dayOfWeek = new DateTime(date, timeZone).getDayOfWeek();
    return dayOfWeek - DateTimeConstants.MONDAY < daysAWeek;
  }

  /**
   * The period of a text such as "2d 4h" or "30m"; null for a text that is not one.
   */
  public Period parse(String time) {
    try {
      return getPeriodFormatter().parsePeriod(time.trim());
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  public PeriodFormatter getPeriodFormatter() {
    return new PeriodFormatterBuilder()
        .appendWeeks().appendSuffix("w").appendSeparator(" ")
        .appendDays().appendSuffix("d").appendSeparator(" ")
        .appendHours().appendSuffix("h").appendSeparator(" ")
        .appendMinutes().appendSuffix("m")
        .toFormatter();
  }

  public PeriodFormatter getPeriodFormatter(Locale locale) {
    return getPeriodFormatter().withLocale(locale);
  }

  public boolean isPeriodField(Entity field) {
    return false;
  }

  public ICommandExecutor createWorkItemCommandExecutor(Entity type, Long timestamp, int minutes, String text) {
    // Reached only after a work item type was matched (isWorkItemCommandExecutorFactory), and none exists.
    throw new IllegalArgumentException("Not a work item type: " + type);
  }

  public void copyWorkItems(Entity sourceIssue, Entity targetIssue) {
    // No issue has work items (see above): the copy gets none, as the source has none.
  }

  public boolean isWorkItemCommandExecutorFactory(ICommandExecutorFactory factory) {
    return false;
  }

  public IPredicate createWorkTypeFieldValuePredicate(IContext context) {
    return new IPredicate<Object>() {
      public boolean matches(Object value) {
        return false;
      }
    };
  }

  public boolean isTimeTrackingEnabled(Entity project) {
    return false;
  }

  public boolean isTimeTrackingReadAccessible(Entity project) {
    return false;
  }

  public boolean isTimeTrackingWriteAccessible(Entity project) {
    return false;
  }

  public boolean isTimeTrackingSpentTime(@NotNull Entity ccfEntity, @NotNull Entity originalUser) {
    return false;
  }

  public Iterable<Entity> getWorkItems() {
    return QueryOperations.queryGetAll("IssueWorkItem");
  }

  /**
   * A work item as an event: made by its author at its creation time, on its issue.
   */
  public EventDto convert(final Entity entity) {
    return new EventDto() {
      public Long getCreated() {
        return (Long) PrimitiveAssociationSemantics.get(entity, "created", Long.class, null);
      }

      public Entity getAuthor() {
        return AssociationSemantics.getToOne(entity, "author");
      }

      public Entity getTarget() {
        return entity;
      }

      public Entity getIssue() {
        return AssociationSemantics.getToOne(entity, "issue");
      }
    };
  }
}
