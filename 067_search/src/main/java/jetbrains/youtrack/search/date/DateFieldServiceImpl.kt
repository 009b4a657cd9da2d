/*
 * Spring service that turns issue date values into search groupings and named or ranged date
 * periods. createGrouping picks one of four formatter-based groupings (day, week, month, year) for
 * a grouping option entity, or else a default grouping that maps a timestamp to the keyword of the
 * first named period it falls in. findDatePeriodFieldValues and findDatePeriod expose the named
 * periods, and createRangeDatePeriod joins two period values into one range. Every grouping
 * factory builds a fresh object on each call, while the formatters and comparator are shared
 * companion state.
 */
package jetbrains.youtrack.search.date

import jetbrains.charisma.keyword.OpenRangeFieldValue
import jetbrains.charisma.parser.date.ExtendedDateFieldService
import jetbrains.charisma.persistent.NamedRangeImpl
import jetbrains.charisma.smartui.keyword.BaseField
import jetbrains.charisma.smartui.parser.date.DatePeriod
import jetbrains.charisma.smartui.parser.date.RangeDatePeriod
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.parser.DateGrouping
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.core.dates.DateGroupingOptionImpl
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.search.keyword.predefined.DatePredefinedField
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.isNotEmpty
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter
import org.springframework.stereotype.Service

@Service("dateFieldService")
class DateFieldServiceImpl : ExtendedDateFieldService {
    /**
     * Maps each message's default-locale text back to its message key, so a format already shown
     * in default wording can be rendered again in the server locale.
     */
    private val formatToKey = mapOf(
            localizer.getDefaultMsg("hours-minutes") to "hours-minutes",
            localizer.getDefaultMsg("hours-minutes-seconds") to "hours-minutes-seconds",
            localizer.getDefaultMsg("year-month") to "year-month",
            localizer.getDefaultMsg("year-month-day") to "year-month-day",
            localizer.getDefaultMsg("month-day") to "month-day")


    /**
     * For example, when format equals the default text for "year-month", the server-locale message
     * for that key is returned; any string not in the map comes back unchanged.
     */
    override fun getLocalizedFormatPresentation(format: String) =
            formatToKey[format]?.let { localizer.localizedMsgInServerLocale(it) } ?: format

    companion object {
        private val DAY: DateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd")

        private val WEEK: DateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd")

        private val MONTH: DateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM")

        private val YEAR: DateTimeFormatter = DateTimeFormat.forPattern("yyyy")
        /**
         * Orders date ranges by their start; Long.compare avoids the overflow that subtracting two
         * starts near Long.MIN_VALUE or Long.MAX_VALUE could cause. If either value is not a
         * DateRangeFieldValue, the BaseField default order applies.
         */
        private val DATE_COMPARATOR = Comparator<IFieldValue<*>> { fv1, fv2 ->
            if (fv1 is DateRangeFieldValue && fv2 is DateRangeFieldValue) {
                java.lang.Long.compare(fv1.start, fv2.start)
            } else {
                BaseField.DEFAULT_COMPARATOR.compare(fv1, fv2)
            }
        }

        /**
         * The day and month groupings set useMaxValue to false, while week and year keep the value
         * inherited from DateGroupingImpl.
         */
        fun day(): DateGrouping {
            return object : DateGroupingImpl() {
                override val fmt: DateTimeFormatter = DAY

                override val useMaxValue: Boolean = false

                override fun select(time: DateTime): DateTime.Property {
                    return time.millisOfDay()
                }
            }
        }

        fun week(): DateGrouping {
            return object : DateGroupingImpl() {
                override val fmt: DateTimeFormatter = WEEK

                override fun select(time: DateTime): DateTime.Property {
                    // Moves the time to midnight first, then selects the day of week of that
                    // instant.
                    return time.withMillisOfDay(0).dayOfWeek()
                }
            }
        }

        fun month(): DateGrouping {
            return object : DateGroupingImpl() {
                override val fmt: DateTimeFormatter = MONTH

                override val useMaxValue: Boolean = false

                override fun select(time: DateTime): DateTime.Property {
                    return time.withMillisOfDay(0).dayOfMonth()
                }
            }
        }

        fun year(): DateGrouping {
            return object : DateGroupingImpl() {
                override val fmt: DateTimeFormatter = YEAR

                override fun select(time: DateTime): DateTime.Property {
                    return time.withMillisOfDay(0).dayOfYear()
                }
            }
        }

        val DEFAULT_GROUPING: DateGrouping = object : DateGrouping {
            // Scans the filter periods in their listed order, so the first period that matches
            // wins; null comes back when none match or the matching period has no keyword.
            override fun period(date: Long?): IFieldValue<*>? {
                for (datePeriod in NamedDatePeriod.getFilterPeriods()) {
                    if (datePeriod.matches(date)) {
                        return NamedDatePeriodFieldValue.findKeyWord(datePeriod)
                    }
                }
                return null
            }
        }
    }

    fun createGrouping(option: Entity?): DateGrouping {
        // Options are compared by equality with the predefined entities, so a null or unrecognised
        // option falls through to DEFAULT_GROUPING.
        if (option == DateGroupingOptionImpl.DAY.get()) {
            return DateFieldServiceImpl.day()
        }
        if (option == DateGroupingOptionImpl.WEEK.get()) {
            return DateFieldServiceImpl.week()
        }
        if (option == DateGroupingOptionImpl.MONTH.get()) {
            return DateFieldServiceImpl.month()
        }
        if (option == DateGroupingOptionImpl.YEAR.get()) {
            return DateFieldServiceImpl.year()
        }
        return DateFieldServiceImpl.DEFAULT_GROUPING
    }

    fun createFutureDateGrouping(): DateGrouping {
        return object : DateGrouping {
            /**
             * Returns a range whose start and end are the same instant; a null date becomes
             * Long.MAX_VALUE, so undated values share one range that sorts last under
             * DATE_COMPARATOR. The label is that instant printed as yyyy-MM-dd.
             */
            override fun period(date: Long?): DateRangeFieldValue {
                val right = date ?: Long.MAX_VALUE
                val left = right
                return DateRangeFieldValue(left, DAY.print(right), null, "")
            }
        }
    }

    override fun getDateRangeComparator(): Comparator<IFieldValue<*>> {
        return DATE_COMPARATOR
    }

    /**
     * Runs filterBy once per named period against the issue query and keeps only periods whose
     * result is non-empty, dropping any that have no keyword; order follows getFilterPeriods.
     */
    override fun findDatePeriodFieldValues(issues: XdQuery<XdIssue>, filterBy: (DatePeriod, XdQuery<XdIssue>) -> XdQuery<XdIssue>): Iterable<IFieldValue<*>> {
        return NamedDatePeriod.getFilterPeriods()
                .filter { p: NamedDatePeriod -> filterBy.invoke(p, issues).isNotEmpty }
                .mapNotNull { p: NamedDatePeriod -> NamedDatePeriodFieldValue.findKeyWord(p) }
    }

    override fun isDatePeriodFieldValue(value: IFieldValue<*>): Boolean {
        return value is DatePeriodFieldValue<*>
    }

    // An open end of the range is taken as the earliest or latest possible date
    override fun createRangeDatePeriod(left: IFieldValue<*>, right: IFieldValue<*>): DatePeriod? {
        // Each side must be either a period value or an open range, otherwise null is returned.
        // For example, TODAY on the left with an open right end gives RangeDatePeriod(TODAY,
        // RangeDatePeriod(Long.MAX_VALUE, Long.MAX_VALUE)).
        return if ((left is DatePeriodFieldValue<*> || left is OpenRangeFieldValue) && (right is DatePeriodFieldValue<*> || right is OpenRangeFieldValue)) {
            val leftValue = ((left as? DatePeriodFieldValue<*>)?.fieldValue ?: RangeDatePeriod(Long.MIN_VALUE, Long.MIN_VALUE)) as DatePeriod
            val rightValue = ((right as? DatePeriodFieldValue<*>)?.fieldValue ?: RangeDatePeriod(Long.MAX_VALUE, Long.MAX_VALUE)) as DatePeriod
            RangeDatePeriod(leftValue, rightValue)
        } else null
    }

    fun createDatePeriodFieldValue(period: DatePeriod): IFieldValue<*> {
        // Wraps the period in an anonymous DatePeriodFieldValue, so isDatePeriodFieldValue and
        // createRangeDatePeriod accept the result.
        return object : DatePeriodFieldValue<DatePeriod>(period) {}
    }

    fun findDatePeriod(range: Entity): DatePeriod? {
        // Matches by equality against eight predefined named-range entities; any other entity
        // yields null.
        return when (range) {
            NamedRangeImpl.TODAY.get() -> NamedDatePeriod.TODAY
            NamedRangeImpl.YESTERDAY.get() -> NamedDatePeriod.YESTERDAY
            NamedRangeImpl.THIS_WEEK.get() -> NamedDatePeriod.THIS_WEEK
            NamedRangeImpl.THIS_MONTH.get() -> NamedDatePeriod.THIS_MONTH
            NamedRangeImpl.THIS_YEAR.get() -> NamedDatePeriod.THIS_YEAR
            NamedRangeImpl.LAST_WEEK.get() -> NamedDatePeriod.LAST_WEEK
            NamedRangeImpl.LAST_MONTH.get() -> NamedDatePeriod.LAST_MONTH
            NamedRangeImpl.LAST_YEAR.get() -> NamedDatePeriod.LAST_YEAR
            else -> null
        }
    }

    fun getValue(issue: XdIssue, field: IField): Long? {
        // Only a DatePredefinedField can supply a value; any other field type gives null.
        return (field as? DatePredefinedField)?.getValue(issue)
    }
}
