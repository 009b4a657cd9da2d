/*
 * Registers an empty prefix tree under the "CUSTOM" key, with PRIMARY key location on both sides
 * and no comparator; the creator reports ordinal 30.
 */
package jetbrains.youtrack.search.keyword

import jetbrains.mps.parser.runtime.prefixTree.PrefixTree
import jetbrains.youtrack.api.parser.IPrefixTreeCreator
import jetbrains.youtrack.api.parser.IPrefixTrees
import jetbrains.youtrack.api.parser.TreeKeyLocation
import org.springframework.stereotype.Service

@Service
class CustomPrefixTreeCreator : IPrefixTreeCreator {

    override fun addPrefixTreeTo(trees: IPrefixTrees) {
        trees.putTree("CUSTOM", PrefixTree(), TreeKeyLocation.PRIMARY, TreeKeyLocation.PRIMARY, null)
    }

    override fun getOrdinal(): Int {
        return 30
    }
}
