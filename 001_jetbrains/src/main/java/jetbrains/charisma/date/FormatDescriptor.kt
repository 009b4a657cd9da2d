/*
 * Describes one date display format: it builds two Joda formatters from its patterns at
 * construction and renders a localized label followed by a sample date. Each formatter prints with
 * a single pattern but is given several parsers, so input in the shorter layouts is still
 * accepted.
 */
package jetbrains.charisma.date

import jetbrains.youtrack.api.l10n.localizer
import mu.KLogging
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter
import org.joda.time.format.DateTimeFormatterBuilder

open class FormatDescriptor(
        val localizationId: String,
        val dateTimePattern: String,
        val datePattern: String,
        val dateNoYearPattern: String,
        val monthPattern: String) {

    val dateTimeFormatter: DateTimeFormatter

    val dateFormatter: DateTimeFormatter

    init {
        // These parsers for the date, day-month and month layouts are shared by both formatters.
        val parsers = listOf(datePattern, dateNoYearPattern, monthPattern).map { DateTimeFormat.forPattern(it).parser }
        dateFormatter = DateTimeFormatterBuilder()
                .append(DateTimeFormat.forPattern(datePattern).printer, parsers.toTypedArray())
                .toFormatter()
        // This local shadows the pattern string property. The date-time formatter also accepts the
        // full date-time layout on top of the shared parsers.
        val dateTimePattern = DateTimeFormat.forPattern(dateTimePattern)
        dateTimeFormatter = DateTimeFormatterBuilder()
                .append(dateTimePattern.printer, (parsers + dateTimePattern.parser).toTypedArray())
                .toFormatter()
    }

    fun getPresentation(): String {
        // A missing localization key is logged as an error, and the label falls back to the raw
        // id.
        val localizedMsg = try {
            localizer.localizedMsg(localizationId)
        } catch (ex: RuntimeException) {
            logger.error("LocalizationID: $localizationId was not found. Please update localization file", ex)
            localizationId
        }
        // The sample instant is in UTC. For the iso entry, for example, the label ends with
        // "(2000-12-31T23:59:59)", and month names follow the localizer's locale.
        return localizedMsg + " (" + TEST_DATE.toString(dateTimeFormatter.withLocale(localizer.locale)) + ")"
    }

    companion object : KLogging() {
        private val TEST_DATE = DateTime(2000, 12, 31, 23, 59, 59, 0, DateTimeZone.UTC)
    }
}
