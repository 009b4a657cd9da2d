/*
 * Turns a draft-creation time in milliseconds into instance-wide statistics counters. The time is
 * cut to whole seconds and placed in one of seven half-open second ranges. Two counters are then
 * raised under a prefix chosen by newUi: one counts events and the other adds up seconds.
 */
package jetbrains.charisma.statistics

import jetbrains.youtrack.api.statistics.StatisticsFeatureDescription
import jetbrains.youtrack.api.statistics.StatisticsService

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component("draftStatisticsService")
open class DraftStatisticsServiceImpl: DraftStatisticsService {

    companion object {
        val MPS = "mps-new-issue"
        val ANG = "ang-new-issue"
        val AVERAGE = "-time"
        val COUNT = "-count"
    }

    @Autowired
    lateinit var statisticsService: StatisticsService

    enum class TimeBucket(val eventPrefix: String, val from: Long, val to: Long) {
        INT_0_20 ("int-0-20"  , 0      , 20),
        INT_20_1 ("int-20-1"  , 20     , 60),
        INT_1_25 ("int-1-25"  , 60     , 150),
        INT_25_5 ("int-25-5"  , 150    , 300),
        INT_5_10 ("int-5-10"  , 300    , 600),
        INT_10_30("int-10-30" , 600    , 1800),
        INT_30   ("int-30"    , 1800   , Long.MAX_VALUE)
        ;

        fun matches(interval: Long): Boolean {
            // Ranges are half-open, from inclusive and to exclusive, so 20 seconds matches
            // INT_20_1, not INT_0_20.
            return (from <= interval) && ((to - 1) >= interval)
        }
    }

    override fun reportDraftCreation(time: Long, newUi: Boolean) {
        // Integer division truncates: 59999 ms gives 59 seconds, which lands in INT_20_1.
        val timeInSec = time / 1000
        val timeBucket = findTimeBucket(timeInSec)
        // Only times of -1000 ms or less find no bucket, and then nothing is recorded.
        if (timeBucket != null) {
            val prefix = if (newUi) ANG else MPS
            statisticsService.incForInstance(StatisticsFeatureDescription(prefix, timeBucket.eventPrefix + COUNT))
            // This counter is raised by timeInSec rather than by one, so it holds the summed
            // seconds for the bucket.
            statisticsService.incForInstance(StatisticsFeatureDescription(prefix, timeBucket.eventPrefix + AVERAGE), timeInSec)
        }
    }

    private fun findTimeBucket(interval: Long): TimeBucket? = TimeBucket.values().firstOrNull { it.matches(interval) }
}
