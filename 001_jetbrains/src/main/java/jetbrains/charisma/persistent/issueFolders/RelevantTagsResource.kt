/*
 * Lists the logged-in user's tags ranked by relevance to one project, as served under a project's
 * relevantTags path.
 */
package jetbrains.charisma.persistent.issueFolders

import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.service.watchFolderService
import jetbrains.charisma.smartui.persistent.IssueTagImpl
import jetbrains.gap.resource.rootSecurityFilter
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.resource.XodusRootEntitySequenceResource
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.toXd

/**
 * The project is fixed for each instance and drives the relevance ordering.
 */
open class RelevantTagsResource(val project: XdProject) :
    XodusRootEntitySequenceResource(
        transientEntityStore,
        IssueTagImpl::class.java to IssueTag::class.java,
        securityFilter = rootSecurityFilter
    ) {
    /**
     * Tags matching the query are looked up through the prefix tree, reordered by
     * watchFolderService for this project and user, and each one is wrapped as an IssueTag.
     */
    override fun filterAll(query: String?): Sequence<DatabaseEntity> {
        val user = loggedInUser.toXd<XdUser>()
        return watchFolderService.findTagsInPrefixTree(user.entity, query)
            .let { watchFolderService.sortTagsByRelevance(project, it, user) }
            .asSequence()
            .map { XodusDatabase.wrap(IssueTag::class.java, it.entity) }
    }
}
