/*
 * Flattens an issue hierarchy for a saved query into a list of IssueNode values in depth-first
 * pre-order, each child placed right after its parent. Both tree methods build the hierarchy
 * through the overridable buildHierarchy, then pass the flat list and the hierarchy's iterable to
 * onHierarchyBuilt, which subclasses can use to post-process the result.
 */
package jetbrains.charisma.persistent.issue

import com.fasterxml.jackson.annotation.JsonIgnore

import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.persistent.OrderedIssuesProvider
import jetbrains.charisma.persistent.SavedQueryOrderedIssuesProvider
import jetbrains.charisma.persistent.issueFolders.SavedQuery
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.smartui.persistent.Context
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity

open class IssueTreeLoader(@JsonIgnore val folder: SavedQuery) {
    val context = Context()

    /**
     * Roots get a null parent; the optional query narrows the folder through getOrderProvider.
     */
    open fun getIssuesTree(query: String? = null): Iterable<IssueNode> {
        val orderProvider = getOrderProvider(folder.entity, query)
        val hierarchy = buildHierarchy(orderProvider, loggedInUser, context)
        val result = arrayListOf<IssueNode>()
        for (root in hierarchy.nodes) {
            result.add(IssueNode(root.member, null, root.matches))
            addHierarchy(result, root)
        }
        onHierarchyBuilt(result, hierarchy.iterable)
        return result
    }

    fun getSubTree(issue: Issue): Iterable<IssueNode> {
        val hierarchy = buildHierarchy(SavedQueryOrderedIssuesProvider(folder.entity), loggedInUser, context)
        // Builds the whole folder hierarchy without any sub-query, then looks the issue up by
        // local id; an issue missing from the index yields an empty list and the hook is not
        // called.
        val root = hierarchy.index[issue.entityLocalId]

        root?.let {
            val result = arrayListOf<IssueNode>()
            result.add(IssueNode(root.member, null, root.matches))
            addHierarchy(result, root)
            onHierarchyBuilt(result, hierarchy.iterable)
            return result
        }
        return listOf()
    }

    open fun buildHierarchy(provider: OrderedIssuesProvider<Entity>, user: Entity, context: Context) = HierarchyNode.buildHierarchy(provider, user, context)

    open fun onHierarchyBuilt(result: ArrayList<IssueNode>, iterable: Iterable<Entity>) {
        // hook for subclasses
    }

    /**
     * Recurses so a node's descendants follow it before its next sibling; a node with null
     * children adds nothing.
     */
    private fun addHierarchy(result: MutableList<IssueNode>, root: HierarchyNode) {
        root.children?.forEach {
            result.add(IssueNode(it.member, root.member, it.matches))
            addHierarchy(result, it)
        }
    }

    companion object {
        fun getOrderProvider(issueFolder: TransientEntity, query: String?): SavedQueryOrderedIssuesProvider {
            // A null or whitespace-only query uses the folder alone; otherwise the query text goes
            // with the folder to a sub-query provider.
            return if (query.isNullOrBlank()) SavedQueryOrderedIssuesProvider(issueFolder)
            else SavedQueryWithSubQueryOrderedIssuesProvider(query!!, issueFolder)
        }
    }
}
