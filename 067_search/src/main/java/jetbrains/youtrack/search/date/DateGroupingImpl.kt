/*
 * Turns a timestamp into a bucket value by truncating it in the current user's time zone.
 * Subclasses choose which DateTime field to truncate, the label formatter and whether an end label
 * is printed, and a current user must be available when an instance is built.
 */
package jetbrains.youtrack.search.date

import java.util.Calendar

import jetbrains.charisma.persistent.ApplicationMetaDataImpl
import jetbrains.charisma.persistent.currentUser
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations
import jetbrains.youtrack.api.parser.DateGrouping
import jetbrains.youtrack.api.parser.IFieldValue
import org.joda.time.Chronology
import org.joda.time.DateTime
import org.joda.time.convert.ConverterManager
import org.joda.time.format.DateTimeFormatter

abstract class DateGroupingImpl : DateGrouping {
    private val chronology: Chronology
    abstract val fmt: DateTimeFormatter

    open val useMaxValue: Boolean = true

    // Chronology follows the current user's time zone and the application locale
    init {
        val tz = currentUser.generalProfile.timeZone
        val calendar = Calendar.getInstance(tz.toTimeZone(), ApplicationMetaDataImpl.getLocale())
        val converter = ConverterManager.getInstance().getInstantConverter(calendar)
        this.chronology = converter.getChronology(calendar, tz)
    }

    override fun period(date: Long?): IFieldValue<*> {
        // For a month grouping, any time in a month truncates to midnight of day one, so the name
        // is that month as yyyy-MM and the start is the millis of that moment.
        val currentDate = DateTime(date, chronology)
        val proppertyCurrent = select(currentDate)
        val minDate = proppertyCurrent.withMinimumValue()
        val maxValue = if (useMaxValue) fmt.print(proppertyCurrent.withMaximumValue()) else null
        val name = fmt.print(minDate)
        return DateRangeFieldValue(DateTimeOperations.convert(minDate), name, maxValue, "")
    }

    abstract fun select(time: DateTime): DateTime.Property
}
