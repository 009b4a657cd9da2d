/*
 * Wraps a time zone id as a serializable entity whose id is that string, deriving display text,
 * current offset, DST history and a Joda zone from it through suitableTimezones.
 */
package jetbrains.charisma.persistent.globalSettings

import jetbrains.charisma.date.suitableTimezones
import jetbrains.gap.resource.Entity

import org.joda.time.DateTimeZone

open public class TimeZoneDescriptor(@jetbrains.gap.resource.Property(serializedUnique = true) private val tzId: String = "") : Entity() {
  override val id: String
    get() = tzId

  open val presentation: String
    get() = suitableTimezones.getHumanReadablePresentation(id)

  /**
   * Offset in minutes at the current instant, so it changes across DST; e.g. 19800000 ms becomes
   * 330.
   */
  open val offset: Int
    get() = suitableTimezones.getTimezone(tzId).getOffset(System.currentTimeMillis()) / 60000

  open val dstHistory: jetbrains.charisma.persistent.globalSettings.DstHistory
    get() = DstHistory(tzId)

  fun toTimeZone(): DateTimeZone? {
    return try {
      suitableTimezones.getTimezone(id)
    } catch (ex: IllegalArgumentException) {
      null
    }

  }

}
