/*
 * Models a saved search query as a watch folder resource backed by a database entity. Its issues
 * come from filtering issues against the stored query. issueTree builds a tree of issue nodes
 * through IssueTreeLoader, which request parameters can narrow. It never has notification rules,
 * and issue ordering uses SavedQueryIssueOrder. On update, a newly created entity is stamped with
 * a creation time and attached to the logged-in user's searchRequest.
 */
package jetbrains.charisma.persistent.issueFolders

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics
import com.jetbrains.teamsys.dnq.association.AssociationSemantics
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl

import jetbrains.charisma.main.findSecuredByIdOrNull
import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.persistent.IssueFolder
import jetbrains.charisma.persistent.asIssue
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.reportedIssuesChildFilter
import jetbrains.charisma.persistent.issue.IssueNode
import jetbrains.charisma.persistent.issue.IssueTreeLoader
import jetbrains.charisma.persistent.sortOrder.SavedQueryIssueOrder
import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.components.ReadOnlyResourceFactory
import jetbrains.gap.resource.components.impl.delegate.IterableValueResourceFactory
import jetbrains.gap.resource.components.impl.delegate.ReadOnlySequenceWithSubResources
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.core.watchFolder.RuleType
import jetbrains.youtrack.gaprest.filters.gapRequest

import kotlin.reflect.KProperty1

open class SavedQuery : WatchFolder() {
    /**
     * Recomputed on each read. The query parameter is null when it is absent or when there is no
     * current request, and it is handed to getIssuesTree as is.
     */
    val issueTree: Iterable<IssueNode> by readOnlyDelegate<SavedQuery, Iterable<IssueNode>> {
        val loader = IssueTreeLoader(this)
        val query = gapRequest?.getParameter("query")

        loader.getIssuesTree(query)
    }.resource(object : ReadOnlyResourceFactory<SavedQuery, Iterable<IssueNode>> {
        override fun getSubResourceForEntity(parent: SavedQuery, property: KProperty1<SavedQuery, Iterable<IssueNode>>, filter: ((SavedQuery, Any?) -> Boolean)?): Any? {
            return object : ReadOnlySequenceWithSubResources<SavedQuery, IssueNode>(parent, property, filter) {
                override fun getAll(): Sequence<IssueNode> {
                    // a "subTree" request parameter narrows the tree to the given issue
                    val id = gapRequest?.getParameter("subTree")

                    // When subTree is present, the default listing is skipped. An id for which
                    // findSecuredByIdOrNull finds nothing yields an empty sequence rather than an
                    // error.
                    if (id != null) {
                        val issue = Issue::class.java.findSecuredByIdOrNull(id)

                        return if (issue != null) {
                            IssueTreeLoader(parent).getSubTree(issue).asSequence()
                        } else {
                            emptySequence()
                        }
                    } else {
                        return super.getAll()
                    }
                }
            }
        }
    })

    override var query: String?
            by string()

    /**
     * Issue.getFiltered is called with this folder and an empty string, and each raw entity it
     * returns is converted through asIssue. The exposed resource is further restricted by
     * reportedIssuesChildFilter.
     */
    override val issues: Iterable<Issue> by readOnlyDelegate {
        (Issue.getFiltered(this, "", true, "SavedQuery.query") as Iterable<jetbrains.exodus.entitystore.Entity>).asSequence().map { it.asIssue }.asIterable()
    }.resource(IterableValueResourceFactory())
            .filter(reportedIssuesChildFilter())

    override val notificationsRules: Iterable<RuleType>
            by readOnlyDelegate { emptyList<RuleType>() }

    /**
     * The entity's store must be a TransientEntityStoreImpl, or the cast throws.
     */
    override val mpsClass: SavedQueryImpl get() =
        ((entity.store as TransientEntityStoreImpl).getCachedPersistentClassInstance(SavedQueryImpl::class.java)) as SavedQueryImpl

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        // Copies query from the incoming entity after the base class has applied its own fields.
        apply(that, SavedQuery::query)
        // Runs only for a newly created entity, so later updates keep the original date and owner
        // link. The date is stored in epoch milliseconds.
        if (entity.isNew) {
            PrimitiveAssociationSemantics.set(entity, "date", System.currentTimeMillis())
            val searchRequest = AssociationSemantics.getToOne(loggedInUser, "searchRequest")
            // Adds the new entity to the user's searchRequest under savedQueries, with
            // searchRequest as the reverse link.
            AggregationAssociationSemantics.setManyToOne(searchRequest, "savedQueries", "searchRequest", entity)
        }
    }

    override fun getOrder(folder: IssueFolder, subQuery: String?) = SavedQueryIssueOrder(folder, subQuery)
}
