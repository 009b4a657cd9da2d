/*
 * Serves an issue folder's ordered issues as a read-only resource and applies reorder moves inside
 * that folder. The `issues` property reads `$skip`, `$top` and `query` from the current request,
 * filters and pages the folder's issues, and receives the folder's ordered-issue count through a
 * callback. `sortedElementsCount` reports that stored count once the callback has fired. Moves
 * check UPDATE access, then go through the provider that the subclass supplies, which also
 * supplies `mpsClass`.
 */
package jetbrains.charisma.persistent.sortOrder

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonPropertyOrder

import javax.ws.rs.ForbiddenException

import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.persistent.IssueFolder
import jetbrains.charisma.persistent.OrderedIssuesProvider
import jetbrains.charisma.persistent.asIssue
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.reportedIssuesChildFilter
import jetbrains.charisma.smartui.watchFolder.ReorderIterator
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.components.impl.delegate.IterableValueResourceFactory
import jetbrains.gap.resource.metadata.integer
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes
import jetbrains.youtrack.core.persistent.IssueFolderImpl
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.gaprest.filters.gapRequest
import jetbrains.youtrack.persistent.XdIssue

import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd

@JsonPropertyOrder(value = arrayOf("issues"))
abstract class IssueFolderSortOrder(
        protected val folder: IssueFolder? = null
) : EntityInDatabaseOrder<Issue, XdIssue>() {

    @JsonIgnore
    private var numberOfOrderedFromCallback: Int? = null

    abstract protected val mpsClass: IssueFolderImpl

    override val key: XdEntity?
        get() = folder?.let { it.entity?.toXd() }

    override val sortedElementsCount: Int by integer {
        // Tries the callback value, then the folder implementation's count, then 0 when there is
        // no folder.
        numberOfOrderedFromCallback ?: folder?.let { mpsClass.getNumberOfOrdered(it.entity) } ?: 0
    }

    open val issues: Iterable<Issue> by readOnlyDelegate {
        // For example, `$skip=20&$top=10` drops 20 issues and keeps the next 10; with no `$skip`
        // nothing is dropped, and with no `$top` every remaining issue is kept.
        val skip = gapRequest?.getParameter("\$skip")?.toInt() ?: 0
        val top = gapRequest?.getParameter("\$top")?.toInt()
        // remembers the number of ordered issues reported while filtering
        val numberOfOrderedCallback = _FunctionTypes._void_P1_E0<Int> {
            // Stores the absolute value, so a reported -5 is kept as 5.
            numberOfOrderedFromCallback = Math.abs(it)
        }


        val query = gapRequest?.getParameter("query") ?: ""

        val list = Issue.getFiltered(folder, query, true, numberOfOrderedCallback = numberOfOrderedCallback).drop(skip)

        val page = if (top == null) {
            list
        } else {
            list.take(top)
        }
        // Each entity is converted lazily as the sequence is iterated, and
        // `reportedIssuesChildFilter` then applies to the resulting resource.
        return@readOnlyDelegate page.asSequence().map { it.asIssue }.asIterable()
    }.resource(IterableValueResourceFactory()).filter(reportedIssuesChildFilter())

    abstract fun getOrderedIssuesProvider(entity: Entity): OrderedIssuesProvider<Entity>

    override val leading: Issue?
        get() {
            val aElement_leading = super.leading
            return aElement_leading
        }

    override val moved: Issue?
        get() {
            return super.moved
        }


    override fun resetOrder() {
        val aMpsClass = mpsClass
        aMpsClass.resetOrder(folder!!.entity)
    }

    override fun doMove(leading: XdIssue?, moved: XdIssue) {
        // The logged-in user needs UPDATE access to the folder; without it a ForbiddenException
        // stops the move before the provider is touched.
        if (folder!!.mpsClass.isFolderAccessible(Operation.UPDATE, loggedInUser, folder.entity)) {
            val moveResult = (getOrderedIssuesProvider(folder.entity)).moveIssue(moved.entity, leading?.entity, loggedInUser)
            checkMoveResult(moveResult, leading, moved)
        } else {
            throw ForbiddenException()
        }
    }

    // hook for subclasses; by default any move result is accepted
    protected open fun checkMoveResult(moveResult: ReorderIterator, leading: XdIssue?, moved: XdIssue) {

    }
    
    /**
     * A null issue passes through as null, meaning no leading element.
     */
    override fun findLeading(entity: Issue?): Issue? {
        return entity?.find()
    }
    
    override fun findMoved(entity: Issue): Issue {
        return entity.find()
    }
    
    override fun unwrapMoved(): XdIssue {
        return moved!!.xdEntity
    }

    override fun unwrapLeading(): XdIssue? {
        return leading?.xdEntity
    }

}
