/*
 * Defines named date ranges whose bounds are recomputed on every call from
 * getNowInCurrentUserTimeZone. Each range returns its start and end as Long instants, a reference
 * date and a localized description. Constructors that take a localization id add the instance to a
 * shared static list and give it a running ordinal, so getPeriods and compareTo follow declaration
 * order. getFilterPeriods returns a subset of the constants that depends on today's weekday.
 * Nested subclasses supply the day, weekday, week, month and year arithmetic.
 */
package jetbrains.youtrack.search.date;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.smartui.parser.date.AbstractDatePeriod;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.core.dates.DateFormats;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;

public abstract class NamedDatePeriod extends AbstractDatePeriod implements Comparable<NamedDatePeriod> {
  private String localizationId;
  /**
   * Position in construction order. Instances built by the no-arg constructor keep 0, the same
   * value as the first registered period.
   */
  private int ordinal;
  /**
   * PERIODS and counter are declared before the constants below, so static initialization has set
   * them by the time TODAY is built. Moving them after the constants would leave PERIODS null when
   * the first constructor adds to it, and would reset counter afterwards.
   */
  private static final List<NamedDatePeriod> PERIODS = ListSequence.fromList(new ArrayList<NamedDatePeriod>());
  private static int counter = 0;

  public NamedDatePeriod(String localizationId) {
    this.localizationId = localizationId;
    // Post-increment: TODAY gets 0, YESTERDAY 1, SATURDAY 2, and so on in declaration order.
    ordinal = counter++;
    ListSequence.fromList(PERIODS).addElement(this);
  }

  /**
   * Leaves localizationId null and ordinal 0, and does not add the instance to PERIODS. YearPeriod
   * is built through this path.
   */
  public NamedDatePeriod() {
  }

  public int compareTo(NamedDatePeriod o) {
    return ordinal - o.ordinal;
  }

  public String getName(TimeZone timeZone) {
    // Resolves the name in the application-wide locale from ApplicationMetaDataImpl.
    return getNameInLocale(ApplicationMetaDataImpl.getLocale());
  }

  public String getNameInLocale(Locale locale) {
    // Fetches the localizer bean from the service locator on each call and resolves localizationId
    // in the given locale.
    return ((Localizer) (ServiceLocator.getBean("localizer"))).getMsgInLocale(localizationId, locale);
  }

  public static Iterable<NamedDatePeriod> getPeriods() {
    // Returns the registry itself in construction order. It holds every period built with a
    // localization id, so THIS_YEAR and LAST_YEAR are not in it.
    return PERIODS;
  }

  public static Iterable<NamedDatePeriod> getFilterPeriods() {
    List<NamedDatePeriod> periods = ListSequence.fromList(new ArrayList<NamedDatePeriod>());
    // The weekday is read in UTC, while each period computes its own day in the current user's
    // zone.
    DateTime now = new DateTime(DateTimeZone.UTC);
    ListSequence.fromList(periods).addElement(TODAY);
    ListSequence.fromList(periods).addElement(YESTERDAY);
    // Joda numbers ISO weekdays Monday=1 through Sunday=7. The tests add each day from the most
    // recent past Sunday up to the day before yesterday, newest first. On Wednesday (3) only
    // MONDAY and SUNDAY pass, because Tuesday is already YESTERDAY. On Sunday (7) FRIDAY down to
    // MONDAY are added.
    int dayOfWeek = now.getDayOfWeek();
    if (dayOfWeek >= 7) {
      ListSequence.fromList(periods).addElement(FRIDAY);
    }
    if (dayOfWeek >= 6) {
      ListSequence.fromList(periods).addElement(THURSDAY);
    }
    if (dayOfWeek >= 5) {
      ListSequence.fromList(periods).addElement(WEDNESDAY);
    }
    if (dayOfWeek >= 4) {
      ListSequence.fromList(periods).addElement(TUESDAY);
    }
    if (dayOfWeek >= 3) {
      ListSequence.fromList(periods).addElement(MONDAY);
    }
    // On Sunday (7) the SUNDAY period would be today, which TODAY already covers. On Monday (1)
    // Sunday is YESTERDAY, and the lower bound of 2 excludes it.
    if (dayOfWeek >= 2 && dayOfWeek < 7) {
      ListSequence.fromList(periods).addElement(SUNDAY);
    }
    // The coarser ranges follow the individual days, ending with OLDER, which has no lower bound.
    ListSequence.fromList(periods).addElement(LAST_WEEK);
    ListSequence.fromList(periods).addElement(THIS_MONTH);
    ListSequence.fromList(periods).addElement(LAST_MONTH);
    ListSequence.fromList(periods).addElement(OLDER);
    return periods;
  }

  public static final NamedDatePeriod TODAY = new NamedDatePeriod.DayPeriod("youtrack.dateperiod.today") {
    protected DateTime getDay() {
      return getNowInCurrentUserTimeZone();
    }
  };
  public static final NamedDatePeriod YESTERDAY = new NamedDatePeriod.DayPeriod("youtrack.dateperiod.yesterday") {
    protected DateTime getDay() {
      return getNowInCurrentUserTimeZone().minusDays(1);
    }
  };
  /**
   * SATURDAY is registered in PERIODS but getFilterPeriods never adds it. Saturday comes after
   * every other day of the ISO week, so by the time it has passed it is yesterday (on Sunday).
   */
  public static final NamedDatePeriod SATURDAY = new NamedDatePeriod.DayOfWeekPeriod("youtrack.dateperiod.saturday", DateTimeConstants.SATURDAY);
  public static final NamedDatePeriod FRIDAY = new NamedDatePeriod.DayOfWeekPeriod("youtrack.dateperiod.friday", DateTimeConstants.FRIDAY);
  public static final NamedDatePeriod THURSDAY = new NamedDatePeriod.DayOfWeekPeriod("youtrack.dateperiod.thursday", DateTimeConstants.THURSDAY);
  public static final NamedDatePeriod WEDNESDAY = new NamedDatePeriod.DayOfWeekPeriod("youtrack.dateperiod.wednesday", DateTimeConstants.WEDNESDAY);
  public static final NamedDatePeriod TUESDAY = new NamedDatePeriod.DayOfWeekPeriod("youtrack.dateperiod.tuesday", DateTimeConstants.TUESDAY);
  public static final NamedDatePeriod MONDAY = new NamedDatePeriod.DayOfWeekPeriod("youtrack.dateperiod.monday", DateTimeConstants.MONDAY);
  public static final NamedDatePeriod SUNDAY = new NamedDatePeriod.DayOfWeekPeriod("youtrack.dateperiod.sunday", DateTimeConstants.SUNDAY);

  /**
   * ago counts whole weeks back from now; 0 is the ISO week that contains today.
   */
  public static final NamedDatePeriod THIS_WEEK = new NamedDatePeriod.WeekPeriod("youtrack.dateperiod.this_week", 0);
  public static final NamedDatePeriod LAST_WEEK = new NamedDatePeriod.WeekPeriod("youtrack.dateperiod.last_week", 1);
  public static final NamedDatePeriod TWO_WEEKS_AGO = new NamedDatePeriod.WeekPeriod("youtrack.dateperiod.two_weeks_ago", 2);
  public static final NamedDatePeriod THREE_WEEKS_AGO = new NamedDatePeriod.WeekPeriod("youtrack.dateperiod.three_weeks_ago", 3);
  public static final NamedDatePeriod THIS_MONTH = new NamedDatePeriod.MonthPeriod("youtrack.dateperiod.this_month", 0);
  public static final NamedDatePeriod LAST_MONTH = new NamedDatePeriod.MonthPeriod("youtrack.dateperiod.last_month", 1);
  /**
   * Takes its end from MonthPeriod with ago 2 and overrides getFrom to null, so the range has no
   * start. In May it ends at the last millisecond of March, just before LAST_MONTH (April) begins.
   */
  public static final NamedDatePeriod OLDER = new NamedDatePeriod.MonthPeriod("youtrack.dateperiod.older", 2) {
    public Long getFrom() {
      return null;
    }

    public String getDescription() {
      // Converts getTo into the current user's profile time zone, then prints it with the
      // humanDate pattern in the localizer's locale.
      return ((Localizer) (ServiceLocator.getBean("localizer"))).localizedMsg("NamedDatePeriod.Before_{0}", DateTimeOperations.print(DateTimeOperations.convert(getTo(), ((CurrentUserProvider) (ServiceLocator.getBean("currentUser"))).getGeneralProfile().getTimeZone()), DateFormats.INSTANCE.getFormatter("humanDate"), ((Localizer) (ServiceLocator.getBean("localizer"))).getLocale()));
    }
  };
  /**
   * Built with the no-arg constructor, so these have no localization id, are not in PERIODS and
   * compare with ordinal 0.
   */
  public static final NamedDatePeriod THIS_YEAR = new NamedDatePeriod.YearPeriod(0);
  public static final NamedDatePeriod LAST_YEAR = new NamedDatePeriod.YearPeriod(1);

  public static class YearPeriod extends NamedDatePeriod {
    /**
     * Number of years subtracted from now; 0 is the current year.
     */
    private int ago;

    public YearPeriod(int ago) {
      this.ago = ago;
    }

    public String getDescription() {
      return "does not matter";
    }

    public Long getFrom() {
      // Moves to day 1 of the year, then to 00:00:00.000 of that day, keeping the zone that
      // getYear carries.
      return DateTimeOperations.convert(getYear().dayOfYear().withMinimumValue().millisOfDay().withMinimumValue());
    }

    public Long getTo() {
      // The last day of the year is 365 or 366 depending on the year. The time is set to
      // 23:59:59.999, so the range is closed at millisecond resolution.
      return DateTimeOperations.convert(getYear().dayOfYear().withMaximumValue().millisOfDay().withMaximumValue());
    }

    public DateTime getReferenceDate() {
      return getYear().withDayOfYear(1).withTimeAtStartOfDay();
    }

    private DateTime getYear() {
      return getNowInCurrentUserTimeZone().minusYears(ago);
    }
  }

  /**
   * Subclasses supply only getDay. The bounds, reference date and description all derive from it,
   * and each call takes a fresh now.
   */
  private abstract static class DayPeriod extends NamedDatePeriod {
    public DayPeriod(String name) {
      super(name);
    }

    public Long getFrom() {
      // The day from getDay is clipped to 00:00:00.000 here and to 23:59:59.999 in getTo, so the
      // pair covers one calendar day in that day's zone.
      return DateTimeOperations.convert(getDay().millisOfDay().withMinimumValue());
    }

    public Long getTo() {
      return DateTimeOperations.convert(getDay().millisOfDay().withMaximumValue());
    }

    public DateTime getReferenceDate() {
      // Returns the moment itself, time of day included. The other period types return the start
      // of their range instead.
      return getDay();
    }

    protected abstract DateTime getDay();

    public String getDescription() {
      DateTime time = getDay();
      // Only the date is printed; the message key carries the fixed 00:00 to 23:59 span.
      return ((Localizer) (ServiceLocator.getBean("localizer"))).localizedMsg("NamedDatePeriod.{0}_from_00_00_to_23_59", DateTimeOperations.print(time, DateFormats.INSTANCE.getFormatter("humanDate"), ((Localizer) (ServiceLocator.getBean("localizer"))).getLocale()));
    }
  }

  private static class DayOfWeekPeriod extends NamedDatePeriod.DayPeriod {
    private int dayOfWeek;

    public DayOfWeekPeriod(String name, int dayOfWeek) {
      super(name);
      this.dayOfWeek = dayOfWeek;
    }

    /**
     * On a Tuesday, withDayOfWeek(FRIDAY) lands three days ahead, so minusWeeks(1) gives the
     * previous Friday. withDayOfWeek(MONDAY) is yesterday and is kept as is.
     */
    protected DateTime getDay() {
      DateTime now = getNowInCurrentUserTimeZone();
      // the last such day up to today: SUNDAY, the end of the ISO week, is the one before Monday
      return (now.withDayOfWeek(dayOfWeek).isAfter(now) ? now.withDayOfWeek(dayOfWeek).minusWeeks(1) : now.withDayOfWeek(dayOfWeek));
    }
  }

  private static class MonthPeriod extends NamedDatePeriod {
    /**
     * Number of months subtracted from now; 0 is the current month.
     */
    private int ago;

    public MonthPeriod(String name, int ago) {
      super(name);
      this.ago = ago;
    }

    public Long getFrom() {
      // On the 31st of March with ago 1, minusMonths clamps to the last day of February. The range
      // then runs from February 1st 00:00:00.000 to the 28th or 29th at 23:59:59.999, because the
      // maximum of dayOfMonth follows the month's length.
      return DateTimeOperations.convert(getMonth().dayOfMonth().withMinimumValue().millisOfDay().withMinimumValue());
    }

    public Long getTo() {
      return DateTimeOperations.convert(getMonth().dayOfMonth().withMaximumValue().millisOfDay().withMaximumValue());
    }

    public DateTime getReferenceDate() {
      // Start of the first day of the month.
      return getMonth().withDayOfMonth(1).withTimeAtStartOfDay();
    }

    private DateTime getMonth() {
      return getNowInCurrentUserTimeZone().minusMonths(ago);
    }

    public String getDescription() {
      // Both bounds are turned back into DateTimes in the user's profile time zone before being
      // printed with humanDate.
      return ((Localizer) (ServiceLocator.getBean("localizer"))).localizedMsg("NamedDatePeriod.Period_from_{0}_to_{1}_for_month_period", DateTimeOperations.print(DateTimeOperations.convert(getFrom(), ((CurrentUserProvider) (ServiceLocator.getBean("currentUser"))).getGeneralProfile().getTimeZone()), DateFormats.INSTANCE.getFormatter("humanDate"), ((Localizer) (ServiceLocator.getBean("localizer"))).getLocale()), DateTimeOperations.print(DateTimeOperations.convert(getTo(), ((CurrentUserProvider) (ServiceLocator.getBean("currentUser"))).getGeneralProfile().getTimeZone()), DateFormats.INSTANCE.getFormatter("humanDate"), ((Localizer) (ServiceLocator.getBean("localizer"))).getLocale()));
    }
  }

  /**
   * Covers ISO weeks, which run Monday to Sunday.
   */
  private static class WeekPeriod extends NamedDatePeriod {
    private int ago;

    public WeekPeriod(String name, int ago) {
      super(name);
      this.ago = ago;
    }

    public Long getFrom() {
      // On a Wednesday with ago 1, getWeek is the previous Wednesday. The range spans that week's
      // Monday 00:00:00.000 to its Sunday 23:59:59.999.
      return DateTimeOperations.convert(getWeek().dayOfWeek().withMinimumValue().millisOfDay().withMinimumValue());
    }

    public Long getTo() {
      return DateTimeOperations.convert(getWeek().dayOfWeek().withMaximumValue().millisOfDay().withMaximumValue());
    }

    public DateTime getReferenceDate() {
      // Monday of the week at the start of the day.
      return getWeek().withDayOfWeek(1).withTimeAtStartOfDay();
    }

    private DateTime getWeek() {
      return getNowInCurrentUserTimeZone().minusWeeks(ago);
    }

    public String getDescription() {
      return ((Localizer) (ServiceLocator.getBean("localizer"))).localizedMsg("NamedDatePeriod.Period_from_{0}_to_{1}_for_week_period", DateTimeOperations.print(DateTimeOperations.convert(getFrom(), ((CurrentUserProvider) (ServiceLocator.getBean("currentUser"))).getGeneralProfile().getTimeZone()), DateFormats.INSTANCE.getFormatter("humanDate"), ((Localizer) (ServiceLocator.getBean("localizer"))).getLocale()), DateTimeOperations.print(DateTimeOperations.convert(getTo(), ((CurrentUserProvider) (ServiceLocator.getBean("currentUser"))).getGeneralProfile().getTimeZone()), DateFormats.INSTANCE.getFormatter("humanDate"), ((Localizer) (ServiceLocator.getBean("localizer"))).getLocale()));
    }
  }
}
