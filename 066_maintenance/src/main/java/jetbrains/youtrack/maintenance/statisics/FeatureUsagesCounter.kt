/*
 * Keeps a running usage total for each feature description in a concurrent map, and renders the
 * totals as one semicolon-separated string.
 */
package jetbrains.youtrack.maintenance.statisics

import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

import jetbrains.youtrack.api.statistics.StatisticsFeatureDescription

class FeatureUsagesCounter {
    private val data = ConcurrentHashMap<StatisticsFeatureDescription, AtomicLong>()

    fun inc(feature: StatisticsFeatureDescription, count: Long): Long {
        // On first use, putIfAbsent stores a new AtomicLong seeded with count and returns null, so
        // the result is count. Otherwise the existing total is increased: for example, 2 and then
        // 3 gives 5.
        var al = data.putIfAbsent(feature, AtomicLong(count))
        return al?.addAndGet(count) ?: count
    }

    // category -> (feature name -> usages), serialized as "category:feature=count" joined by ';'
    fun toFormUrlEncodedData(): String {
        val map = HashMap<String, HashMap<String, Long>>()
        for ((key, value) in data) {
            val category = map.getOrPut(key.category) { HashMap() }
            category[key.featureName] = value.get()
        }
        return map.entries.joinToString(separator = ";") { group ->
            val category = group.key
            group.value.entries.joinToString(separator = ";") { (action, clicks) ->
                "$category:$action=$clicks"
            }
        }
    }

}
