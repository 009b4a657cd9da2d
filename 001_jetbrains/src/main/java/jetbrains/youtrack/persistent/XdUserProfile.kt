/*
 * Stores one user's profile as a DNQ entity, with a required link to its user, optional links to
 * an issue folder and the last created issue, and many boolean and string preferences read and
 * written through delegates. The companion ties the type to the legacy UserProfileImpl.
 * relatedProjects builds a project list by falling back from the folder, to the last created
 * issue, to security lookups.
 */
package jetbrains.youtrack.persistent

import jetbrains.charisma.persistence.user.UserProfileImpl
import jetbrains.charisma.persistent.security
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.core.security.Permission

import kotlinx.dnq.XdEntity
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.toList
import kotlinx.dnq.toXd
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdStringProp

open class XdUserProfile(entity: Entity) : XdEntity(entity) {
    companion object : XdLegacyEntityType<UserProfileImpl, XdUserProfile>()

    /**
     * Deleting the linked user also deletes this profile, and every profile must have exactly one
     * user.
     */
    var user by xdLink1(XdUser, onTargetDelete = OnDeletePolicy.CASCADE)
    /**
     * If the folder or issue is deleted, this link is cleared to null and the profile stays.
     */
    var filterFolder by xdLink0_1(XdIssueFolder, onTargetDelete = OnDeletePolicy.CLEAR)
    var lastCreated by xdLink0_1(XdIssue, onTargetDelete = OnDeletePolicy.CLEAR)

    var notifyMeOnMychanges by xdBooleanProp()
    var disableJabberNotifications by xdBooleanProp()
    var disableEmailNotifications by xdBooleanProp()
    var disableMentionNotifications by xdBooleanProp()
    var enableDuplicateClusterNotifications by xdBooleanProp()
    var plainTextEmails by xdBooleanProp()

    var disableTrackingOnlineStatus by xdBooleanProp()

    var projectsExpanded by xdBooleanProp()
    var savedSearchesExpanded by xdBooleanProp()
    var tagsExpanded by xdBooleanProp()

    var notAutoWatchOnComment by xdBooleanProp()
    var notAutoWatchOnVote by xdBooleanProp()
    var doAutoWatchOnUpdate by xdBooleanProp()
    var exceptionsCollapsed by xdBooleanProp()
    var disableSilentApplySuggest by xdBooleanProp()
    var hideEditIssuePreview by xdBooleanProp()

    var hideSimilarIssues by xdBooleanProp()
    var propertiesOnTheLeft by xdBooleanProp()
    var hidePropertiesOnTheLeft by xdBooleanProp()
    var doNotShowCloseEditIssueFormConfirm by xdBooleanProp()
    var sidebarHidden by xdBooleanProp()
    var feedSortAsc by xdBooleanProp()
    var vcsPromoSeen by xdBooleanProp()
    var useWiki by xdBooleanProp()
    var distractionFreeMode by xdBooleanProp()
    var naturalCommentsOrder by xdBooleanProp()

    var showCommentsInActivityStream by xdBooleanProp()
    var showWorkItemsInActivityStream by xdBooleanProp()
    var showVcsChangesInActivityStream by xdBooleanProp()
    var showReviewsInActivityStream by xdBooleanProp()
    var expandChangesInActivityStream by xdBooleanProp()

    var uiTheme by xdStringProp()
    var useNewFsi by xdBooleanProp()
    var locale by xdStringProp()
    var linksPanelExpanded by xdBooleanProp()
    var timezoneId by xdStringProp()
    var dateFieldFormatName by xdStringProp()
    var seenFeatures by xdStringProp()

    /**
     * Suggests projects by trying each rule in turn and stopping at the first that yields
     * something: the folder's projects, then the last created issue's project, then one project
     * the user may update, then the only readable project. Example: no folder, no last issue, no
     * updatable projects and two readable projects give an empty list.
     */
    val relatedProjects: List<XdProject>
        get() {
            val profileProjects = filterFolder?.queryProjects
            // An empty folder query falls through the same way as a missing folder.
            if (profileProjects != null && profileProjects.isNotEmpty()) {
                return profileProjects.toList()
            }
            // Copied to a local so the null check smart-casts, which a delegated property does not
            // allow.
            val lastCreated = lastCreated
            if (lastCreated != null) {
                return listOf(lastCreated.project)
            }
            val projects = security.getProjectsUnordered(user.entity, Permission.UPDATE_PROJECT, false)
            if (projects.isEmpty()) {
                val readableProjects = security.getProjectsUnordered(user.entity, Permission.READ_ISSUE, false)
                // Any count of readable projects other than one gives an empty list.
                return if (readableProjects.size == 1) {
                    listOf(readableProjects.iterator().next().toXd())
                } else {
                    emptyList()
                }
            }
            // Returns only one updatable project, whichever the collection's iterator yields
            // first.
            return listOf(projects.iterator().next().toXd())
        }
}
