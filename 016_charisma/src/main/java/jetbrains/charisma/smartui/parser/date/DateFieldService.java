/*
 * Declares the date services the query parser relies on: grouping issues by date, ordering date
 * values, and converting between date periods and field values; nullable results must be checked
 * by callers.
 */
package jetbrains.charisma.smartui.parser.date;

import java.util.Comparator;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.parser.DateGrouping;
import jetbrains.youtrack.api.parser.IFieldValue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface DateFieldService {
    @NotNull
    DateGrouping createGrouping(Entity entity);

    @NotNull
    DateGrouping createFutureDateGrouping();

    Comparator<IFieldValue> getDateRangeComparator();

    boolean isDatePeriodFieldValue(IFieldValue value);

    /**
     * May return null, for example when the two values cannot form a range.
     */
    @Nullable
    DatePeriod createRangeDatePeriod(IFieldValue first, IFieldValue second);

    @NotNull
    IFieldValue createDatePeriodFieldValue(DatePeriod period);

    @Nullable
    DatePeriod findDatePeriod(Entity entity);
}
