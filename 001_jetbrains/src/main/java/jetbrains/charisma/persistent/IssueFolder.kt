/*
 * Base REST entity for saved issue folders. It exposes the folder's name, a search link built from
 * its query, a per-request sort order and the caller's pin state. Subclasses supply the issues,
 * the query text and how a sort order is built, and getOrder receives the request's query
 * parameter through subQuery. Read, update and delete permissions all ask the folder's persistent
 * class about the logged-in user.
 */
package jetbrains.charisma.persistent

import com.fasterxml.jackson.annotation.JsonIgnore
import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl

import java.net.URLEncoder

import javax.ws.rs.ForbiddenException

import jetbrains.charisma.persistent.sortOrder.EntityInDatabaseOrder
import jetbrains.charisma.persistent.sortOrder.IssuesOrderResourceFactory
import jetbrains.charisma.smartui.watchFolder.SpecialFolders
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.delegate
import jetbrains.gap.resource.metadata.editableDelegate
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.core.persistent.IssueFolderImpl
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.gaprest.RestInternal
import jetbrains.youtrack.gaprest.db.MpsDatabaseEntity
import jetbrains.youtrack.gaprest.filters.gapRequest
import jetbrains.youtrack.persistent.XdIssue

abstract class IssueFolder: MpsDatabaseEntity(), Secured {
    /**
     * Fetched from the store's cache on every access; the cast fails unless the store is a
     * TransientEntityStoreImpl.
     */
    override val mpsClass: IssueFolderImpl
        get() = (entity.store as TransientEntityStoreImpl).getCachedPersistentClassInstance(IssueFolderImpl::class.java) as IssueFolderImpl

    abstract val issues: Iterable<Issue>
    var name: String? by string()
    open val fqFolderId: String by readOnlyDelegate { SpecialFolders.getFqFolderId(entity) }
    /**
     * The query is URL-encoded: a query of "a b" gives "issues?q=a+b", and a null query gives
     * "issues?q=".
     */
    open val issuesUrl: String by readOnlyDelegate { "issues?q=" + URLEncoder.encode(query.orEmpty(), "UTF-8") }

    /**
     * Rebuilt from the current request's query parameter each time it is read, and edited through
     * the issues-order resource factory.
     */
    open val sortOrder: EntityInDatabaseOrder<Issue, XdIssue> by editableDelegate { getOrder(this, subQuery) }
            .resource(IssuesOrderResourceFactory(Issue::class))

    abstract val query: String?

    @RestInternal
    open var pinned: Boolean by delegate { IssueFolderPinnedDelegate(this) }

    /**
     * All three checks use the same folder check and differ only in the operation passed.
     */
    override fun canAccess() = mpsClass.isFolderAccessible(Operation.READ, loggedInUser, entity)
    open override fun canUpdate() = mpsClass.isFolderAccessible(Operation.UPDATE, loggedInUser, entity)
    open override fun canDelete() = mpsClass.isFolderAccessible(Operation.DELETE, loggedInUser, entity)

    protected abstract fun getOrder(folder: IssueFolder, subQuery: String?) : EntityInDatabaseOrder<Issue, XdIssue>

    /**
     * Null when there is no current request or no query parameter, and left out of JSON output.
     */
    @get:JsonIgnore
    val subQuery: String?
        get() = gapRequest?.getParameter("query")

    /**
     * Copies name first; pinned is copied only after the guest check has passed.
     */
    public override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        apply(that, IssueFolder::name)
        // Guests are not allowed to change pinning
        if (that.provides(IssueFolder::pinned) && currentUser.isGuest) {
            throw ForbiddenException()
        }
        // Goes through IssueFolderPinnedDelegate, so the new value is stored for the logged-in
        // user.
        apply(that, IssueFolder::pinned)
    }
}
