/*
 * Groups an ordered list of issues into parent/subtask trees while keeping the list's sort order.
 * buildHierarchy numbers each issue by its position, then walks each one up its parent chain,
 * creating and linking nodes until it reaches a node already built or a root; roots go into the
 * result list. Parents outside the list get matches false and weight Int.MAX_VALUE, and are
 * dropped from the chain when the user cannot read them. Afterwards roots take the smallest weight
 * found in their subtree (past the custom-ordered count), and roots and children are sorted by
 * weight.
 */
package jetbrains.charisma.persistent.issue

import jetbrains.charisma.links.persistent.IssueLinkPrototypeImpl
import jetbrains.charisma.persistent.IssueImpl
import jetbrains.charisma.persistent.OrderedIssuesProvider
import jetbrains.charisma.smartui.persistent.Context
import jetbrains.dnq.lang.asPersistentClass
import jetbrains.exodus.core.dataStructures.hash.LongHashMap
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.security.Operation
import kotlin.math.min

class HierarchyNode(
        val member: Entity,
        memberId: Long,
        indices: LongHashMap<Int>) : Comparable<HierarchyNode> {
    companion object {
        /**
         * Returns the subtask parent, or null when that parent is outside the sorted list and the
         * user lacks READ access to it, so the child becomes a root.
         */
        private fun getParent(receiver: Entity, user: Entity, subtaskAssociations: Set<String>, indices: LongHashMap<Int>): Entity? {
            val result = IssueImpl.getParentIssue(subtaskAssociations, receiver)
            // parent is out of sorted result set
            // check that we are allowed to see it
            return if (result != null && indices[result.id.localId] == null && !(result.asPersistentClass<IssueImpl>()).isAccessible(Operation.READ, user, result)) {
                null
            } else result
        }

        fun buildHierarchy(
                wrapper: OrderedIssuesProvider<Entity>,
                user: Entity,
                context: Context,
                aggregationAssociations: Set<String>? = IssueLinkPrototypeImpl.getSubtaskAssociations()
        ): HierarchyResult {
            var numberOfOrdered = 0
            val iterable = wrapper.getIssues(user, context, true)
            // The callback value, taken as absolute, is kept in numberOfOrdered and later limits
            // which roots have their weight adjusted.
            val issues = wrapper.applyCustomOrder(iterable) { s -> numberOfOrdered = Math.abs(s) }
            val list = issues.toList()
            val indices = LongHashMap<Int>(list.size)
            // Weights start at 1, so the first issue gets 1, the second 2 and so on; a missing
            // entry marks an issue outside the list.
            var weight = 1
            for (it in list) {
                indices.put(it.id.localId, weight++)
            }

            val result = arrayListOf<HierarchyNode>()
            val nodes = LongHashMap<HierarchyNode>(list.size)
            for (it in list) {
                val id = it.id.localId
                // Skips issues already added as the parent of an earlier issue's chain.
                if (!nodes.containsKey(id)) {
                    var child: HierarchyNode? = null
                    var entity = it
                    while (true) {
                        val parent = if (aggregationAssociations != null) getParent(entity, user, aggregationAssociations, indices) else null
                        val key = entity.id.localId
                        if (parent == null) {
                            val treeNode = HierarchyNode(entity, key, indices)
                            if (child != null) {
                                treeNode.addChild(child)
                            }
                            result.add(treeNode)
                            nodes.put(key, treeNode)

                            break
                        }

                        val parentId = parent.id.localId
                        // Wraps the current entity, hangs the node built one level lower under it,
                        // and registers it before looking up its parent.
                        child = HierarchyNode(entity, key, indices).apply { if (child != null) addChild(child!!) }
                        nodes.put(key, child)
                        val parentNode = nodes[parentId]
                        // An existing parent node ends the climb; otherwise the loop moves to the
                        // parent, which becomes a root if it has no visible parent of its own.
                        if (parentNode != null) {
                            parentNode.addChild(child)
                            break
                        }
                        entity = parent
                    }
                }
            }

            result.forEach { it.adjustWeight(numberOfOrdered) }
            result.sort()

            return HierarchyResult(nodes, result, iterable)
        }
    }

    val matches: Boolean
    var weight: Int
    var children: ArrayList<HierarchyNode>? = null

    init {
        val sortIndex = indices[memberId]
        if (sortIndex == null) {
            matches = false
            weight = Int.MAX_VALUE
        } else {
            matches = true
            weight = sortIndex
        }
    }

    private fun addChild(node: HierarchyNode) {
        children.let {
            if (it == null) {
                children = arrayListOf(node)
            } else {
                it.add(node)
            }
        }
    }

    private fun adjustWeight(numberOfOrdered: Int): Int {
        var w = weight
        children.let {
            if (it != null) {
                it.forEach { w = min(w, it.adjustWeight(numberOfOrdered)) }
                it.sort()
                // Example: with numberOfOrdered 3, a node of weight 5 whose child has weight 2
                // becomes 2, while a node of weight 3 keeps 3; the subtree minimum is returned
                // either way.
                if (weight > numberOfOrdered) {
                    weight = w
                }
            }
        }
        return w
    }

    override fun compareTo(other: HierarchyNode): Int {
        val x = weight
        val y = other.weight
        return if (x < y) -1 else (if (x == y) 0 else 1)
    }
}
