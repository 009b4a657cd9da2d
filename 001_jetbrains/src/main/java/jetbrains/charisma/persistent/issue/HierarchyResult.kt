/*
 * Bundles the id-to-node map, the sorted root nodes and the issue iterable fetched before custom
 * ordering.
 */
package jetbrains.charisma.persistent.issue

import jetbrains.exodus.core.dataStructures.hash.LongHashMap
import jetbrains.exodus.entitystore.Entity

data class HierarchyResult(val index: LongHashMap<HierarchyNode>, val nodes: Collection<HierarchyNode>, val iterable: Iterable<Entity>)
