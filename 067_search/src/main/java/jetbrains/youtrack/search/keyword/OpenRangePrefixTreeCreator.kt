/*
 * Registers a prefix tree under the "OPEN_RANGE" key whose single entry maps "*" to an
 * OpenRangeFieldValue, with MAJOR key location on both sides and no comparator; the creator
 * reports ordinal 90.
 */
package jetbrains.youtrack.search.keyword

import jetbrains.charisma.keyword.OpenRangeFieldValue
import jetbrains.mps.parser.runtime.prefixTree.PrefixTree
import jetbrains.youtrack.api.parser.IPrefixTreeCreator
import jetbrains.youtrack.api.parser.IPrefixTrees
import jetbrains.youtrack.api.parser.TreeKeyLocation
import org.springframework.stereotype.Component

@Component
open class OpenRangePrefixTreeCreator : IPrefixTreeCreator {

    override fun addPrefixTreeTo(trees: IPrefixTrees) {
        val openRange = PrefixTree()
        openRange.addValue("*", OpenRangeFieldValue())
        trees.putTree("OPEN_RANGE", openRange, TreeKeyLocation.MAJOR, TreeKeyLocation.MAJOR, null)
    }

    override fun getOrdinal(): Int {
        return 90
    }
}
