/*
 * Computes the user groups and users a caller may pick to restrict visibility, narrowed by a
 * case-insensitive name prefix and paged by skip and top. The inputs are nullable delegated
 * properties set before either getter runs. With neither issues nor projects set, groups come from
 * the logged-in user's visible groups; otherwise the visibility options provider chooses them from
 * a context built from those selections. Both getters share applySkipAndTop and wrap each result
 * through XodusDatabase.
 */
package jetbrains.charisma.persistent.security

import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.persistent.Project
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.xdAllUsersGroup
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.gaprest.util.SingletonEntity
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.toXd

open class VisibilityGroups : SingletonEntity() {
    fun getVisibilityGroups(): List<UserGroup> {
        // Trimmed and lowercased, so " Dev " becomes "dev"; a null prefix stays null.
        val prefixString = prefix?.trim()?.toLowerCase()
        val groups = when {
            issues  == null && projects == null -> {
                val user = loggedInUser.toXd<XdUser>()
                // A missing prefix is passed as "" here.
                user.visibleGroupsSorted.entityIterable.filterByPrefix(prefixString ?: "")
            }
            else -> {
                val context = contextOf(VisibilityGroups::issues, VisibilityGroups::projects)
                val allUsers = xdAllUsersGroup
                val groups = visibilityOptionsProviderFactory.provider.getSortedGroupsForVisibility(context, prefixString)
                // "All Users" is offered only when its name matches the prefix
                when {
                    // A null prefix becomes "", which every name contains, so All Users is then
                    // appended; it goes after the sorted groups and so counts toward skip and top.
                    allUsers.name!!.toLowerCase().contains(prefixString ?: "") ->
                        groups + allUsers.entity
                    else -> groups
                }
            }
        }
        return applySkipAndTop(groups).map { XodusDatabase.wrap(UserGroup::class.java, it) }
    }

    fun getVisibilityUsers(): List<jetbrains.charisma.persistence.user.User> {
        val provider = visibilityOptionsProviderFactory.provider
        val selectedIssues = issues
        val selectedProject = projects

        // Without issues or projects there is no context to ask about, so no users.
        if (selectedIssues == null && selectedProject == null) return emptyList()

        // The `!!` holds because projects being null means issues passed the check above; an empty
        // issues list falls to the context branch.
        val entities = if (selectedProject == null && selectedIssues!!.size == 1) {
            val issue = selectedIssues.first().find().xdEntity
            provider.getSortedUsersForVisibility(issue, prefix)
        } else {
            provider.getSortedUsersForVisibility(contextOf(VisibilityGroups::issues, VisibilityGroups::projects), prefix)
        }

        return applySkipAndTop(entities).map { XodusDatabase.wrap(jetbrains.charisma.persistence.user.User::class.java, it.entity) }
    }

    /**
     * Dropping before taking matters: with skip 2 and top 3 over ten items, items at indices 2 to
     * 4 are returned. Skip that is null or not above zero is ignored, a null top means no limit,
     * and top 0 yields nothing.
     */
    private fun <T : Any> applySkipAndTop(users: Iterable<T>): Iterable<T> {
        var result = users
        val mySkip = skip
        if (mySkip != null && mySkip > 0) {
            result = result.drop(mySkip)
        }
        val myTop = top
        if (myTop != null) {
            result = result.take(myTop)
        }
        return result
    }

    var issues by nullableDelegate<List<Issue>>()
    var projects by nullableDelegate<List<Project>>()
    var skip by nullableDelegate<Int>()
    var top by nullableDelegate<Int>()
    var prefix by nullableDelegate<String>()
}
