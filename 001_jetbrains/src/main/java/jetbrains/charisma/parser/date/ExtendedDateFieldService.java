package jetbrains.charisma.parser.date;

import java.util.Comparator;
import jetbrains.charisma.smartui.parser.date.DatePeriod;
import jetbrains.youtrack.api.parser.IFieldValue;
import jetbrains.youtrack.persistent.XdIssue;
import kotlin.jvm.functions.Function2;
import kotlinx.dnq.query.XdQuery;

/**
 * The date-field operations of the search: date range values, their order, named periods that
 * match issues, and date format presentation.
 */
public interface ExtendedDateFieldService {
  /**
   * A date format given in the default locale's text, shown in the server locale.
   */
  String getLocalizedFormatPresentation(String format);

  Comparator<IFieldValue<?>> getDateRangeComparator();

  /**
   * The values of the named date periods for which filterBy leaves at least one of issues.
   */
  Iterable<IFieldValue<?>> findDatePeriodFieldValues(XdQuery<XdIssue> issues, Function2<DatePeriod, XdQuery<XdIssue>, XdQuery<XdIssue>> filterBy);

  boolean isDatePeriodFieldValue(IFieldValue<?> value);

  /**
   * The period from left to right, or null when either side is not a date value.
   */
  DatePeriod createRangeDatePeriod(IFieldValue<?> left, IFieldValue<?> right);
}
