/*
 * Supplies time zones as a Spring service: a lazily built set of Joda zones under region prefixes,
 * lookup by id with fallbacks, and a localized label showing a zone's current UTC offset.
 */
package jetbrains.charisma.date

import jetbrains.charisma.persistent.xdApplicationMetaData
import jetbrains.youtrack.api.l10n.localizer
import mu.KLogging
import org.joda.time.DateTimeZone
import org.springframework.stereotype.Service
import java.util.Date
import java.util.TimeZone

@Service("suitableTimezones")
class SuitableTimezonesImpl : SuitableTimezones {
    override fun getTimezones() = suitableTimezones.toList()

    override fun getDefault(): DateTimeZone = DateTimeZone.getDefault()

    override fun getTimezone(id: String?): DateTimeZone {
        if (id == null) {
            // A null id falls back to the zone in the application metadata, not the JVM default.
            return xdApplicationMetaData.timezone
        }
        return try {
            DateTimeZone.forID(id)
        } catch (e: Exception) {
            logger.error("unrecognized timezone: $id")
            DateTimeZone.UTC
        }
    }


    override fun getHumanReadablePresentation(timezoneId: String): String {
        val tz = TimeZone.getTimeZone(timezoneId)
        val offset = tz.getOffset(System.currentTimeMillis())
        val name = tz.getDisplayName(tz.inDaylightTime(Date()), TimeZone.LONG, xdApplicationMetaData.locale)
        // Division truncates toward zero, so -19800000 ms gives hours -5 and minutes abs(-30) =
        // 30.
        val hours = offset / AN_HOUR_MILLIS
        val minutes = Math.abs(offset % AN_HOUR_MILLIS / AN_MINUTE_MILLIS)
        // A zero offset takes the negative-offset message; the minutes suffix is passed with a
        // flag saying whether it is non-zero.
        return if (offset > 0) {
            localizer.localizedMsg("SuitableTimeZones.{time_zone_id}_UTC/GMT_{positive_offset}_hours", name, hours, minutes > 0, ":$minutes")
        } else {
            localizer.localizedMsg("SuitableTimeZones.{time_zone_id}_UTC/GMT_{negative_offset}_hours", name, hours, minutes > 0, ":$minutes")
        }
    }

    companion object : KLogging() {
        private val AN_MINUTE_MILLIS = 60 * 1000L
        private val AN_HOUR_MILLIS = 60 * AN_MINUTE_MILLIS
        private val timezonePrefix = "^(Africa|America|Asia|Atlantic|Australia|Europe|Indian|Pacific|US)/.*".toRegex()
        /**
         * Built once on first access, keeping only IDs under the listed region prefixes.
         */
        val suitableTimezones: Set<DateTimeZone> by lazy {
            DateTimeZone.getAvailableIDs()
                    .filter { timezonePrefix.matches(it) }
                    .map { DateTimeZone.forID(it) }
                    .toSet()
        }
    }
}
