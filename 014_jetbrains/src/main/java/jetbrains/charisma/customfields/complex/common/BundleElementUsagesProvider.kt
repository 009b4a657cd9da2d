/*
 * Collects a bundle element's usages by asking each configured analyzer in turn and joining their
 * results into one list; with no analyzers, the list is empty.
 */
package jetbrains.charisma.customfields.complex.common

import kotlin.collections.emptyList

class BundleElementUsagesProvider {
    var analyzers: Collection<BundleElementUsagesAnalyzer> = emptyList()

    fun getBundleElementUsages(element: BundleElement): Iterable<BundleElementUsage> {
        val result = arrayListOf<BundleElementUsage>()

        analyzers.forEach {
            analyzer: BundleElementUsagesAnalyzer ->
            result.addAll(analyzer.getUsages(element))
        }

        return result
    }
}
