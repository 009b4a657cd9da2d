/*
 * Turns a client-reported category and action into a shared StatisticsFeatureDescription, cached
 * under a combined key so repeated events reuse one descriptor. A blank input, or a new key
 * arriving while the cache is over its limit, yields null.
 */
package jetbrains.youtrack.maintenance.statisics

import java.util.concurrent.ConcurrentHashMap

import jetbrains.youtrack.api.statistics.StatisticsFeatureDescription

import mu.KLogging

import org.springframework.stereotype.Service

@Service
class ClientSideFeaturesDictionary {
    companion object : KLogging() {
        private val CLIENT_SIDE_DESCRIPTORS_MAX_COUNT = 3000
    }

    private val dictionary = ConcurrentHashMap<String, StatisticsFeatureDescription>()

    fun getDescriptor(category: String?, action: String?): StatisticsFeatureDescription? {
        if (category.isNullOrBlank() || action.isNullOrBlank()) {
            logger.warn("Empty category or action name in client-side statistics event")
            return null
        }

        val id = "$category#$action"
        var descriptor = dictionary[id]
        if (descriptor == null) {
            // The limit is checked only for new keys, so known keys still resolve. Because the
            // test is >, a new key is still added at size 3000, and the map can reach 3001 entries
            // before further new keys are refused.
            if (dictionary.size > CLIENT_SIDE_DESCRIPTORS_MAX_COUNT) {
                logger.error("Cannot add register client feature statistic descriptor $id because of threshold")
                return null
            }

            descriptor = dictionary.getOrPut(id) { StatisticsFeatureDescription(category, action) }
        }
        return descriptor
    }
}
