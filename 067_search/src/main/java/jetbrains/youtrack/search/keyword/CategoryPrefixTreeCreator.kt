/*
 * Registers an empty prefix tree under the "CATEGORY" key, with no key location on either side and
 * ordered by a comparator over field nodes; the creator reports ordinal 10.
 */
package jetbrains.youtrack.search.keyword

import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldNode
import jetbrains.mps.parser.runtime.prefixTree.PrefixTree
import jetbrains.youtrack.api.parser.IPrefixTreeCreator
import jetbrains.youtrack.api.parser.IPrefixTrees
import jetbrains.youtrack.api.parser.TreeKeyLocation
import org.springframework.stereotype.Service

@Service
class CategoryPrefixTreeCreator : IPrefixTreeCreator {

    override fun getOrdinal(): Int {
        return 10
    }

    // Orders field nodes by field ordinal, then alias (case-insensitive), then alias ordinal
    private fun createComparator(): Comparator<Any?> {
        return object : Comparator<Any?> {
            /**
             * Any pair that is not two BaseFieldNode values compares as equal (0), so only field
             * nodes get an order.
             */
            override fun compare(o1: Any?, o2: Any?): Int {
                if (o1 === o2) {
                    return 0
                }
                if (o1 is BaseFieldNode && o2 is BaseFieldNode) {
                    if (o1.field !== o2.field) {
                        // Alias names break ties only between distinct fields that share an
                        // ordinal; e.g. field ordinals 3 and 5 give -2, so the first node sorts
                        // earlier.
                        var cmp = o1.field.ordinal - o2.field.ordinal
                        if (cmp == 0) {
                            cmp = o1.fieldAlias.alias.compareTo(o2.fieldAlias.alias, ignoreCase = true)
                        }
                        return cmp
                    } else if (o1.fieldAlias !== o2.fieldAlias) {
                        // Alias ordinals are compared only when both nodes hold the very same
                        // field instance.
                        return o1.fieldAlias.ordinal - o2.fieldAlias.ordinal
                    }
                }
                return 0
            }
        }
    }

    override fun addPrefixTreeTo(trees: IPrefixTrees) {
        trees.putTree("CATEGORY", PrefixTree(), TreeKeyLocation.NONE, TreeKeyLocation.NONE, createComparator())
    }

}
