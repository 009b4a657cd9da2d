package jetbrains.charisma.date

import org.joda.time.format.DateTimeFormatter

/**
 * The date formats a user can choose, looked up by their localization id; an unknown or null id
 * gives the default format.
 */
interface DateTimeFormatters {
    fun getFormatterForName(name: String?): DateTimeFormatter

    fun getDateFormatterForName(name: String?): DateTimeFormatter

    fun getPatternForName(name: String?): String

    fun getDatePatternForName(name: String?): String
}
