/*
 * Exposes the issueFolders REST collection, mapping four persistent folder kinds (issue folders,
 * projects, saved queries and tags) to their REST types, with results filtered by the root
 * security filter.
 */
package jetbrains.charisma.persistent.issueFolders

import jetbrains.charisma.persistent.IssueFolder
import jetbrains.charisma.persistent.Project
import jetbrains.charisma.smartui.persistent.IssueTagImpl
import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl
import jetbrains.gap.resource.rootSecurityFilter
import jetbrains.youtrack.core.persistent.IssueFolderImpl
import jetbrains.youtrack.core.persistent.ProjectImpl
import jetbrains.youtrack.gaprest.db.resource.XodusRootEntitySequenceResource
import jetbrains.youtrack.gaprest.transientEntityStore
import javax.ws.rs.Path

@Path("issueFolders")
open class IssuesFoldersResource : XodusRootEntitySequenceResource(
    transientEntityStore,
    IssueFolderImpl::class.java to IssueFolder::class.java,
    ProjectImpl::class.java to Project::class.java,
    SavedQueryImpl::class.java to SavedQuery::class.java,
    IssueTagImpl::class.java to IssueTag::class.java,
    securityFilter = rootSecurityFilter
) {
    /**
     * Updates need CREATE_WATCH_FOLDER permission, the same check the issueTags resource uses.
     */
    open override fun assertUpdateAccess() {
        assertWatchFolderUpdateAccess()
    }
}
