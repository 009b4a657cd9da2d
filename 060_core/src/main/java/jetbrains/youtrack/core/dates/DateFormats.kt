package jetbrains.youtrack.core.dates

import java.io.Writer
import java.util.Locale
import org.joda.time.Chronology
import org.joda.time.DateTimeUtils
import org.joda.time.DateTimeZone
import org.joda.time.ReadablePartial
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter
import org.joda.time.format.DateTimePrinter

/**
 * The named date formats of the application. Java callers use DateFormats.INSTANCE.getFormatter(name);
 * the formatters print in the locale and zone the caller gives them.
 */
object DateFormats {
    private val formatters: Map<String, DateTimeFormatter> = mapOf(
            // release dates of the update feed
            "releaseDateFormat" to DateTimeFormat.forPattern("yyyy-MM-dd"),
            "humanDate" to DateTimeFormat.forPattern("d MMM yyyy"),
            "humanDateTime" to DateTimeFormat.forPattern("d MMM yyyy HH:mm"),
            // the form the search query language reads dates in
            "parsableTimeFormat" to DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss"),
            // the shorter the closer the date is to now: time today, day and month this year,
            // else the full date
            "optimal" to byNearness("HH:mm", "d MMM", "d MMM yyyy"),
            "optimalPrecise" to byNearness("HH:mm", "d MMM HH:mm", "d MMM yyyy HH:mm"),
            "gmailLike" to byNearness("h:mm a", "MMM d", "M/d/yy")
    )

    /**
     * The formatter of that name; throws IllegalArgumentException for an unknown name.
     */
    fun getFormatter(name: String): DateTimeFormatter =
            formatters[name] ?: throw IllegalArgumentException("Unknown date format: $name")

    /**
     * Prints with today's pattern for instants of the current day, with thisYear's for other days
     * of the current year and with otherwise's else (all in the zone printed in); parses the
     * otherwise pattern.
     */
    private fun byNearness(today: String, thisYear: String, otherwise: String): DateTimeFormatter {
        val full = DateTimeFormat.forPattern(otherwise)
        return DateTimeFormatter(NearnessPrinter(DateTimeFormat.forPattern(today), DateTimeFormat.forPattern(thisYear), full), full.parser)
    }

    private class NearnessPrinter(private val today: DateTimeFormatter,
                                  private val thisYear: DateTimeFormatter,
                                  private val otherwise: DateTimeFormatter) : DateTimePrinter {

        override fun estimatePrintedLength(): Int = otherwise.printer.estimatePrintedLength()

        // The instant comes shifted by the display offset, with a UTC chronology.
        private fun choose(instant: Long, chrono: Chronology, displayZone: DateTimeZone?): DateTimePrinter {
            val now = DateTimeUtils.currentTimeMillis()
            val localNow = now + (displayZone?.getOffset(now) ?: 0)
            val sameYear = chrono.year().get(instant) == chrono.year().get(localNow)
            return when {
                sameYear && chrono.dayOfYear().get(instant) == chrono.dayOfYear().get(localNow) -> today.printer
                sameYear -> thisYear.printer
                else -> otherwise.printer
            }
        }

        override fun printTo(buf: StringBuffer, instant: Long, chrono: Chronology, displayOffset: Int, displayZone: DateTimeZone?, locale: Locale?) =
                choose(instant, chrono, displayZone).printTo(buf, instant, chrono, displayOffset, displayZone, locale)

        override fun printTo(out: Writer, instant: Long, chrono: Chronology, displayOffset: Int, displayZone: DateTimeZone?, locale: Locale?) =
                choose(instant, chrono, displayZone).printTo(out, instant, chrono, displayOffset, displayZone, locale)

        override fun printTo(buf: StringBuffer, partial: ReadablePartial, locale: Locale?) =
                otherwise.printer.printTo(buf, partial, locale)

        override fun printTo(out: Writer, partial: ReadablePartial, locale: Locale?) =
                otherwise.printer.printTo(out, partial, locale)
    }
}
