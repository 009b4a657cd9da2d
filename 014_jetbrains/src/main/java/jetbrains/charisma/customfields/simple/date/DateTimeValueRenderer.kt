/*
 * Renders and parses date-and-time values with named formatters from DateTimeFormatters, where the
 * user's format name picks the formatter.
 */
package jetbrains.charisma.customfields.simple.date

import jetbrains.charisma.customfields.Localization
import jetbrains.charisma.customfields.simple.common.ValueParseException
import jetbrains.charisma.date.DateTimeFormatters
import jetbrains.mps.internationalization.runtime.LocaleUtil
import jetbrains.mps.internationalization.runtime.LocalizationObject
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormatter

open class DateTimeValueRenderer(nullValueText: String,
                                 private val formatters: DateTimeFormatters) : AbstractDateValueRenderer(nullValueText) {

    override fun getFormatterForName(formatName: String?): DateTimeFormatter {
        return formatters.getFormatterForName(formatName)
    }

    /**
     * Patterns without a year take the current year, read in the JVM default zone. The text is
     * tried in the user's locale first and then in the default locale, so text written for either
     * locale can parse. If both fail, ValueParseException carries the pattern of the user's format
     * as a hint.
     */
    fun parseValue(value: String): Long {
        val time = DateTime.now()
        val year = time.year

        try {
            return userFormatter.withDefaultYear(year).parseMillis(value)
        } catch (e: IllegalArgumentException) {
            try {
                return userFormatter.withDefaultYear(year).withLocale(LocaleUtil.DEFAULT_LOCALE).parseMillis(value)
            } catch (e1: IllegalArgumentException) {
                throw ValueParseException(LocalizationObject(Localization.wrongFormat), formatters.getPatternForName(userFormatName))
            }
        }
    }
}
