/*
 * Registers a new, empty prefix tree under the EMPTY_CUSTOM_FIELD key, with both key locations set
 * to MINOR, and reports a fixed ordinal of 100.
 */
package jetbrains.charisma.customfields.parser

import jetbrains.mps.parser.runtime.prefixTree.PrefixTree
import jetbrains.youtrack.api.parser.IPrefixTreeCreator
import jetbrains.youtrack.api.parser.IPrefixTrees
import jetbrains.youtrack.api.parser.TreeKeyLocation
import org.springframework.stereotype.Component

@Component
class EmptyCustomFieldPrefixTreeCreator : IPrefixTreeCreator {
    public override fun getOrdinal(): Int {
        return 100
    }

    public override fun addPrefixTreeTo(trees: IPrefixTrees) {
        trees.putTree(EMPTY_CUSTOM_FIELD, PrefixTree(), TreeKeyLocation.MINOR, TreeKeyLocation.MINOR, null)
    }

    companion object {
        /**
         * The same key is passed by EmptyCustomFieldInstaller to its base class, so the two
         * strings must stay equal.
         */
        val EMPTY_CUSTOM_FIELD: String = "EMPTY_CUSTOM_FIELD"
    }
}
