/*
 * Implements the statistics counters by checking the application's allow-collection setting before
 * each increment. Each allowed increment goes to a countersIncrementer bean fetched on every use.
 * Per-user increments also need the current user's ring id. Without one, nothing is counted. Every
 * method returns 0 when no increment happens, and otherwise whatever the incrementer returns.
 */
package jetbrains.charisma.statistics

import jetbrains.charisma.persistent.applicationMetaDataAux
import jetbrains.charisma.persistent.currentUser
import jetbrains.charisma.ring.ringDataStore
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.statistics.StatisticsFeatureDescription
import jetbrains.youtrack.api.statistics.StatisticsService

import mu.KLogging

open class StatisticsServiceImpl : StatisticsService {
    override fun incForUser(feature: StatisticsFeatureDescription?, count: Long): Long {
        return if (isAllowedToCollectStat) {
            // A null id, from no current user or a failed lookup, falls through to 0.
            getUserId()?.let {
                countersIncrementer.incForUser(feature, count, it)
            } ?: 0
        } else {
            0
        }
    }

    override fun incForUser(feature: StatisticsFeatureDescription): Long {
        return incForUser(feature, 1)
    }

    override fun incForInstance(feature: StatisticsFeatureDescription?, count: Long): Long {
        return if (isAllowedToCollectStat) {
            countersIncrementer.incForServer(feature, count)
        } else {
            0
        }
    }

    override fun incForInstance(feature: StatisticsFeatureDescription): Long {
        return incForInstance(feature, 1)
    }

    override fun isAllowedToCollectStat(): Boolean = applicationMetaDataAux.allowStatisticsCollection

    private fun getUserId(): String? {
        return try {
            return if (currentUser.isPresent) {
                ringDataStore.getUserRingId(currentUser.get())
            } else {
                null
            }
        } catch (t: Throwable) {
            // The failure is logged and turned into null, so the count is skipped instead of the
            // error propagating.
            logger.warn(t) { "Error getting user id in stat event registration" }
            null
        }
    }

    /**
     * Fetched from the ServiceLocator on each access rather than stored in a field.
     */
    private val countersIncrementer: CountersIncrementer
        get() = ServiceLocator.getBean("countersIncrementer") as CountersIncrementer

    companion object : KLogging()
}
