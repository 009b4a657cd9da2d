/*
 * Counts feature usage for the whole server and per user ID, and hands the totals out in periods.
 * Each period's start time stays at -1 until the first increment sets it. The drop methods swap
 * the current counters for empty ones. They return the period start together with the old data and
 * restart the clock at the current time.
 */
package jetbrains.youtrack.maintenance.statisics

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap

import jetbrains.charisma.main.LocalScoped
import jetbrains.charisma.statistics.CountersIncrementer
import jetbrains.youtrack.api.statistics.StatisticsFeatureDescription

import mu.KLogging

import org.springframework.stereotype.Service

@LocalScoped
@Service("countersIncrementer")
class CountersIncrementerImpl : CountersIncrementer, IncrementalStatisticsProvider {
    companion object : KLogging()

    //per instance counters
    @Volatile
    private var instanceFeatureUsage: FeatureUsagesCounter = FeatureUsagesCounter()

    @Volatile
    private var usersFeaturesUsageCounters: ConcurrentMap<String, FeatureUsagesCounter> = ConcurrentHashMap()

    @Volatile
    private var serverStatPeriodCalculationStart = -1L

    @Volatile
    private var usersStatPeriodCalculationStart = -1L

    /**
     * Either period clock still at -1 starts now, so a period begins at its first recorded use;
     * the value then goes to this user's counter.
     */
    override fun incForUser(feature: StatisticsFeatureDescription, value: Long, hubUserId: String): Long {
        if (serverStatPeriodCalculationStart == -1L) {
            serverStatPeriodCalculationStart = System.currentTimeMillis()
        }
        if (usersStatPeriodCalculationStart == -1L) {
            usersStatPeriodCalculationStart = System.currentTimeMillis()
        }

        val counter = getCounter(hubUserId)
        logger.trace { "Incremented user feature counter $feature" }
        return counter.inc(feature, value)
    }

    /**
     * Both clocks are set only while the server clock is unset, so a user clock left at -1 here
     * waits for a user increment.
     */
    override fun incForServer(feature: StatisticsFeatureDescription, count: Long): Long {
        if (serverStatPeriodCalculationStart == -1L) {
            serverStatPeriodCalculationStart = System.currentTimeMillis()
            usersStatPeriodCalculationStart = System.currentTimeMillis()
        }
        return instanceFeatureUsage.inc(feature, count)
    }

    /**
     * If another thread stores a counter for the same ID between the lookup and putIfAbsent, that
     * counter wins and the new one is discarded, so each ID keeps one counter.
     */
    private fun getCounter(ringUserId: String): FeatureUsagesCounter {
        var counter = usersFeaturesUsageCounters[ringUserId]
        if (counter == null) {
            counter = FeatureUsagesCounter()
            val oldVal = usersFeaturesUsageCounters.putIfAbsent(ringUserId, counter)
            if (oldVal != null) {
                counter = oldVal
            }
        }
        return counter
    }

    /**
     * Dropping before any increment returns (-1, empty counter); afterwards the start is the
     * previous drop time.
     */
    override fun dropAndGetServerCounters(): Pair<Long, FeatureUsagesCounter> {
        val data = instanceFeatureUsage
        instanceFeatureUsage = FeatureUsagesCounter()
        val result = Pair(serverStatPeriodCalculationStart, data)
        serverStatPeriodCalculationStart = System.currentTimeMillis()
        return result
    }

    /**
     * The old map itself is returned, not a copy, and later increments go to the new map.
     */
    override fun dropAndGetUserCounters(): Pair<Long, Map<String, FeatureUsagesCounter>> {
        val data = usersFeaturesUsageCounters
        usersFeaturesUsageCounters = ConcurrentHashMap()
        val result = Pair(usersStatPeriodCalculationStart, data)
        usersStatPeriodCalculationStart = System.currentTimeMillis()
        return result
    }
}
