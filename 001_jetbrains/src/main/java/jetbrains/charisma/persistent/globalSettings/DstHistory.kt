/*
 * Builds the offset history of the time zone named by tzId from Joda-Time transitions, and exposes
 * it as three parallel lists: abbreviation, offset in minutes, and end instant. The history is
 * computed once, when the object is built, by walking back from the current time.
 */
package jetbrains.charisma.persistent.globalSettings

import jetbrains.charisma.date.suitableTimezones
import jetbrains.gap.resource.Entity
import org.joda.time.DateTimeZone

class DstHistory(private val tzId : String = "") : Entity() {

    override val id get() = tzId

    /**
     * Filled during construction, so tzId must already name a zone that suitableTimezones can
     * resolve.
     */
    private val zones : List<Zone> = getAllTransitions(System.currentTimeMillis())

    val abbrs : List<String> get() = zones.map { it.abbr }

    val untils : List<Long?> get() = zones.map { it.until }

    val offsets : List<Int> get() = zones.map { it.offset }

    private data class Zone(val abbr : String, val offset : Int, val until : Long?)

    private fun toZone(dtz : DateTimeZone, timestamp : Long, now : Long) : Zone {
        /**
         * Values are read one millisecond before timestamp, falling back to the zone id when there
         * is no name key.
         */
        val abbr = dtz.getNameKey(timestamp - 1) ?: dtz.id
        /**
         * Converts milliseconds to minutes, so 3600000 ms becomes 60.
         */
        val offset = (dtz.getOffset(timestamp - 1) / AN_MINUTE_MILLIS).toInt()
        /**
         * The entry that holds now, or anything after it, gets null.
         */
        val until = if (timestamp < now) timestamp else null
        return Zone(abbr, offset, until)
    }

    // Walks back from now through all earlier transitions, then returns them oldest first
    private fun getAllTransitions(now : Long) : List<Zone> {
        val dtz = suitableTimezones.getTimezone(tzId)
        val result = ArrayList<Zone>()
        var currentTransition = now
        var previousTransition = dtz.previousTransition(now)
        // Ends once previousTransition stops going back, which happens when the zone has no
        // earlier transition.
        while (currentTransition > previousTransition) {
            result.add(toZone(dtz, currentTransition + 1, now))
            currentTransition = previousTransition
            previousTransition = dtz.previousTransition(previousTransition)
        }
        result.add(toZone(dtz, currentTransition + 1, now))
        result.reverse()
        return result
    }

    private fun getTransitionsFrom(startingFrom : Long, now: Long) : List<Zone> {
        val dtz = suitableTimezones.getTimezone(tzId)
        val result = ArrayList<Zone>()
        var previousTransition = startingFrom
        var currentTransition = dtz.nextTransition(startingFrom)
        // Stops when nextTransition no longer advances or reaches now.
        while(previousTransition + 1 <= currentTransition && now - 1 >= currentTransition) {
            result.add(toZone(dtz, currentTransition, now))
            previousTransition = currentTransition
            currentTransition = dtz.nextTransition(currentTransition)
        }
        // Adds a closing entry for now, whose until is null.
        result.add(toZone(dtz, now, now))
        return result
    }

    companion object {
        private val YOUTRACK_EPOCH_START = 946684800000L
        private val AN_MINUTE_MILLIS = 60000L
    }

}
