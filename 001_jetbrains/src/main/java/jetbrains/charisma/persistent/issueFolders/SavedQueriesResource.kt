/*
 * Serves the savedQueries root collection, mapping saved query entities to SavedQuery resources
 * under the root security filter. filterAll takes one of three paths, chosen by the query text and
 * the sort request parameter. With neither, the base class lists everything. With sort, it lists
 * only the logged-in user's saved queries, filtered and ordered. Otherwise it filters all saved
 * queries by text, wraps each one and passes them through applySecurity.
 */
package jetbrains.charisma.persistent.issueFolders

import javax.ws.rs.Path
import javax.ws.rs.core.Context
import javax.ws.rs.core.UriInfo

import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.service.watchFolderService
import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl
import jetbrains.gap.resource.get
import jetbrains.gap.resource.rootSecurityFilter
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.resource.XodusRootEntitySequenceResource
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.persistent.XdSavedQuery
import jetbrains.youtrack.persistent.XdUser

import kotlinx.dnq.toXd
import kotlinx.dnq.query.asSequence

@Path("savedQueries")
open class SavedQueriesResource : XodusRootEntitySequenceResource(
        transientEntityStore,
        SavedQueryImpl::class.java to SavedQuery::class.java,
        securityFilter = rootSecurityFilter
) {
    /**
     * Injected from the request context; filterAll reads the sort parameter from it.
     */
    @Context
    private lateinit var args: UriInfo

    open override fun assertUpdateAccess() = assertWatchFolderUpdateAccess()

    override fun filterAll(query: String?): Sequence<DatabaseEntity> {
        // Only the exact string "true" turns sorting on; a missing parameter or any other value
        // counts as false.
        val hasSort = "true" == args.get("sort")
        return if (query.isNullOrBlank() && !hasSort) {
            super.filterAll(query)
        } else if (hasSort) {
            val user = loggedInUser.toXd<XdUser>()
            val savedQueries = watchFolderService.findSavedQueries(user)
            // pinned saved queries go first, the rest follow
            (savedQueries filterBy query).sortWatchFolders<SavedQuery, XdSavedQuery>(user)
        } else {
            val all = XdSavedQuery.all()
            val result = (all filterBy query).asSequence()
            applySecurity(result.map { XodusDatabase.wrap(SavedQuery::class.java, it.entity) as SavedQuery })
        }
    }
}
