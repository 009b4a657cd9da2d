/*
 * A Spring component that registers an empty prefix tree under the TAG key, the tree that
 * TagFieldValue.findKeyWord searches. A wildcard collection over a PrefixTreeEx backs it, and both
 * tree locations are set to MINOR.
 */
package jetbrains.charisma.parser.filter

import jetbrains.mps.parser.runtime.prefixTree.PrefixTreeEx
import jetbrains.mps.parser.runtime.prefixTree.WildcardPrefixCollection
import jetbrains.youtrack.api.parser.IPrefixTreeCreator
import jetbrains.youtrack.api.parser.IPrefixTrees
import jetbrains.youtrack.api.parser.TreeKeyLocation
import org.springframework.stereotype.Component

@Component
class TagPrefixTreeCreator : IPrefixTreeCreator {
    override fun getOrdinal(): Int {
        return 60
    }

    override fun addPrefixTreeTo(trees: IPrefixTrees) {
        val minor = TreeKeyLocation.MINOR
        trees.putTree(
            TAG,
            WildcardPrefixCollection<Any?>(PrefixTreeEx()),
            minor, minor, null
        )
    }

    companion object {
        val TAG = "TAG"
    }
}
