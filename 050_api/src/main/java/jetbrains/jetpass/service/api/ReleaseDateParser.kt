package jetbrains.jetpass.service.api

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone

/** Reads and writes release dates as `yyyy-MM-dd` (UTC). */
object ReleaseDateParser {
    private const val PATTERN = "yyyy-MM-dd"

    private fun format() = SimpleDateFormat(PATTERN).apply {
        isLenient = false
        timeZone = TimeZone.getTimeZone("UTC")
    }

    /** The date as `yyyy-MM-dd`; an empty string for no date. */
    fun printCalendar(calendar: Calendar?): String =
            if (calendar == null) "" else format().format(calendar.time)

    /** The date written as `yyyy-MM-dd`; throws [java.text.ParseException] on anything else. */
    fun parseCalendar(value: String): Calendar {
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        calendar.time = format().parse(value.trim())
        return calendar
    }
}
