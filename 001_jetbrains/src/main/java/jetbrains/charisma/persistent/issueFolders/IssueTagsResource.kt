/*
 * Serves issue tags as a REST collection under issueTags, built on a generic Xodus entity-sequence
 * resource. filterAll either falls back to the base listing or asks the watch folder service for
 * the logged-in user's tags matching the query. When sort=true, pinned tags are placed ahead of
 * the rest. Every result is wrapped as IssueTag and passed through applySecurity. Update checks
 * use the watch-folder access rule.
 */
package jetbrains.charisma.persistent.issueFolders

import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.service.watchFolderService
import jetbrains.charisma.smartui.persistent.IssueTagImpl
import jetbrains.gap.resource.get
import jetbrains.gap.resource.rootSecurityFilter
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.resource.XodusRootEntitySequenceResource
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.exclude
import kotlinx.dnq.query.union
import kotlinx.dnq.toXd
import javax.ws.rs.Path
import javax.ws.rs.core.Context
import javax.ws.rs.core.UriInfo

@Path("issueTags")
open class IssueTagsResource : XodusRootEntitySequenceResource(
    transientEntityStore,
    IssueTagImpl::class.java to IssueTag::class.java,
    securityFilter = rootSecurityFilter
) {
    /**
     * Injected by JAX-RS for each request; filterAll reads the sort parameter from it.
     */
    @Context
    private lateinit var args: UriInfo

    open override fun assertUpdateAccess() {
        assertWatchFolderUpdateAccess()
    }

    override fun filterAll(query: String?): Sequence<DatabaseEntity> {
        // Only the exact string "true" turns sorting on; a missing or any other value leaves it
        // off.
        val sort = "true" == args["sort"]
        // With no sort and a null or blank query, the base class listing is returned unchanged.
        if (!sort && (query == null || query.isBlank())) {
            return super.filterAll(query)
        }

        val user = loggedInUser.toXd<XdUser>()
        val unionContent = watchFolderService
            .findTags(user, query)
        return if (sort) {
            // pinned tags come first, followed by the rest
            val pinned = unionContent
                .asSequence()
                .filter { it.isPinned(user) }
                .map { it.entity }
                .asIterable()
                .asQuery(unionContent.entityType)
            // Pinned tags come first, then the others with the pinned ones excluded so none
            // appears twice; with tags A, B and C where only B is pinned, B leads.
            pinned
                .union(unionContent.exclude(pinned))
                .asSequence()
                .map { XodusDatabase.wrap(IssueTag::class.java, it.entity) }
                .let { applySecurity(it) }
        } else
            watchFolderService
                .findTags(user, query)
                .asSequence()
                .map { XodusDatabase.wrap(IssueTag::class.java, it.entity) }
                .let { applySecurity(it) }
    }
}
