package jetbrains.charisma.customfields.simple.date

import jetbrains.charisma.date.DateTimeFormatters
import org.joda.time.format.DateTimeFormatter

/**
 * Shows a date field value as a date only, in the format the user chose.
 */
open class DateValueRenderer(nullValueText: String,
                             private val formatters: DateTimeFormatters) : AbstractDateValueRenderer(nullValueText) {

    override fun getFormatterForName(formatName: String?): DateTimeFormatter {
        return formatters.getDateFormatterForName(formatName)
    }
}
