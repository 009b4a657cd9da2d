/*
 * Holds a fixed period with explicit, possibly null millisecond bounds, built either directly or
 * as the span covering two other periods. Membership testing comes from the inherited matches
 * method, and a null bound makes that side open. Equality and hashing depend only on the two
 * bounds, so ranges with the same bounds are interchangeable as keys.
 */
package jetbrains.charisma.smartui.parser.date;

import java.util.TimeZone;

import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;

import org.joda.time.DateTime;
import org.joda.time.DateTimeFieldType;

public class RangeDatePeriod extends AbstractDatePeriod {
    private Long from;
    private Long to;

    /**
     * Takes the earlier start and the later end, so [10,20] and [15,30] give [10,30]. If either
     * period has a null bound on a side, the result is open on that side too.
     */
    public RangeDatePeriod(DatePeriod first, DatePeriod second) {
        Long firstFrom = first.getFrom();
        Long secondFrom = second.getFrom();
        this.from = firstFrom != null && secondFrom != null?Long.valueOf(Math.min(firstFrom.longValue(), secondFrom.longValue())):null;
        Long firstTo = first.getTo();
        Long secondTo = second.getTo();
        this.to = firstTo != null && secondTo != null?Long.valueOf(Math.max(firstTo.longValue(), secondTo.longValue())):null;
    }

    public RangeDatePeriod(Long from, Long to) {
        this.from = from;
        this.to = to;
    }

    /**
     * A range has no name or description of its own, so both methods return null.
     */
    @Override
    public String getName(TimeZone timeZone) {
        return null;
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public Long getFrom() {
        return this.from;
    }

    @Override
    public Long getTo() {
        return this.to;
    }

    /**
     * Uses the start bound, shown in the current user's time zone.
     */
    @Override
    public DateTime getReferenceDate() {
        return new DateTime(this.getFrom(), getCurrentTimeZone());
    }

    /**
     * XOR makes swapped bounds hash alike, for example [1,2] and [2,1]; equals still tells them
     * apart.
     */
    @Override
    public int hashCode() {
        // open-ended ranges have a null bound
        return (this.from == null ? 0 : this.from.hashCode()) ^ (this.to == null ? 0 : this.to.hashCode());
    }

    /**
     * Only another RangeDatePeriod can be equal, and both bounds must compare equal through the
     * date helper.
     */
    @Override
    public boolean equals(Object object) {
        if(!(object instanceof RangeDatePeriod)) {
            return false;
        } else {
            RangeDatePeriod that = (RangeDatePeriod)object;
            return DateTimeOperations.compare(this.from, CompareType.EQ, that.from, DateTimeFieldType.millisOfSecond()) && DateTimeOperations.compare(this.to, CompareType.EQ, that.to, DateTimeFieldType.millisOfSecond());
        }
    }

}
