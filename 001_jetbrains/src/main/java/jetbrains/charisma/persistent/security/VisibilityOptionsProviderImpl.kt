/*
 * Builds ordered suggestion lists of user groups and users, filtered by a typed prefix, for one
 * project, one issue, or a context of selected projects. Group candidates are each project's
 * assignee groups and project team plus the held user's own groups. User candidates are the
 * issue's relevant users first, then prefix-tree matches that can read issues in the project. The
 * combined methods yield pinned entities, then groups, then users. Relevance sorting reads usage
 * counts through the current persistent session, so those calls need an open transaction.
 */
package jetbrains.charisma.persistent.security

import jetbrains.charisma.persistence.security.UserGroupRootImpl
import jetbrains.charisma.persistence.user.UserImpl
import jetbrains.charisma.persistent.DatabaseUtils
import jetbrains.charisma.persistent.currentUser
import jetbrains.charisma.persistent.queries.YouTrackTransientQueryEngine
import jetbrains.charisma.persistent.queries.usages.UserGroupsUsagesHandler
import jetbrains.charisma.plugin.userSuggestionFilteringFeatureFlag
import jetbrains.charisma.service.relevantUserService
import jetbrains.charisma.service.userFields
import jetbrains.charisma.service.userFilterService
import jetbrains.charisma.service.userService
import jetbrains.charisma.smartui.persistent.Context
import jetbrains.dnq.lang.asPersistentClass
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.PersistentStoreTransaction
import jetbrains.exodus.entitystore.iterate.EntityIdSet
import jetbrains.exodus.query.SortByProperty
import jetbrains.exodus.query.TreeKeepingEntityIterable
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.ring.RingTeamApi
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserGroup
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.toXd
import kotlin.sequences.asIterable
import java.util.TreeMap

open class VisibilityOptionsProviderImpl : XdVisibilityOptionsProvider {

    private val teamProvider : RingTeamApi
    private val queryEngine : YouTrackTransientQueryEngine
    /**
     * User whose own groups are offered; it is read from currentUser once, at construction, so a
     * later change of current user is not seen.
     */
    private val user : Entity

    constructor(teamProvider:  RingTeamApi, queryEngine: YouTrackTransientQueryEngine, user: Entity = currentUser.get()) {
        this.teamProvider = teamProvider
        this.queryEngine = queryEngine
        this.user = user
    }

    /**
     * With a prefix, project and own groups are merged, deduplicated, kept when their name
     * contains the prefix, and all sorted by relevance. Without one, project groups minus the
     * all-users group come first in query order, then own groups with team groups removed, sorted
     * by relevance.
     */
    open override fun getSortedGroupsForVisibility(project: Entity, prefix: String?): Iterable<Entity> {
        val topGroups = getProjectGroups(project)
        val userOwnGroups = getUserGroups()
        if (!prefix.isNullOrEmpty()) {
            val filteredByPrefix = (topGroups + userOwnGroups).distinct().filterByPrefix(requireNotNull(prefix))
            return sortGroupsByRelevance(project, filteredByPrefix)
        } else {
            val allGroups = QueryOperations.exclude(topGroups, UserGroupRootImpl.getAllUsersGroupSequence())
            val ownGroupsExcludingTeams = teamProvider.excludeTeamGroups(userOwnGroups)
            return QueryOperations.distinct(QueryOperations.concat(allGroups, sortGroupsByRelevance(project, ownGroupsExcludingTeams)))
        }
    }

    /**
     * Assignee groups and the project team are concatenated without removing duplicates; callers
     * deduplicate.
     */
    private fun getProjectGroups(project: Entity): Iterable<Entity> {
        val assignedGroups = userFields.getAssigneeGroups(project)
        val projectTeam = teamProvider.getProjectTeamAsQuery(project)
        val topGroups = QueryOperations.concat(assignedGroups, projectTeam)
        return topGroups
    }

    override fun getSortedUsersForVisibility(issue: XdIssue, prefix: String?): Iterable<XdUser> {
        return getSortedUsersForVisibility(issue, prefix, null)
    }

    /**
     * IDs in exclude are dropped from both the relevant users and the search results, so entities
     * already shown above are not repeated.
     */
    private fun getSortedUsersForVisibility(issue: XdIssue, prefix: String?, exclude: EntityIdSet?) : Iterable<XdUser>{
        // A null or blank prefix becomes "", which returns only relevant users.
        val trimmedLowCasePrefix = prefix?.trim()?.toLowerCase() ?: ""
        val relevantUsers = relevantUserService.getRelevantUsers(
            trimmedLowCasePrefix,
            listOf(issue)
        ).toMutableSet()
        if (exclude != null) {
            relevantUsers.removeAll { exclude.contains(it.entityId) }
        }
        val sortedRelevant: List<XdUser> = relevantUsers.sortedBy { it.visibleName }
        if (trimmedLowCasePrefix.isEmpty()) {
            return userSuggestionFilteringFeatureFlag.filterUsers(sortedRelevant)
        }

        // Skips guests, banned users, users already listed as relevant, excluded IDs and users
        // without READ_ISSUE in the issue's project.
        val searchResult1 = userFilterService.searchInPrefixTree(trimmedLowCasePrefix) {
            !it.isGuest
                    && !it.banned
                    && !relevantUsers.contains(it)
                    && (exclude == null || !exclude.contains(it.entityId))
                    && it.hasPermissionInProject(Permission.READ_ISSUE, issue.project)
        }

        // Relevant users come first, by visible name, then the search matches in query order.
        val users1 = sequence<XdUser> {
            yieldAll(sortedRelevant)
            yieldAll(searchResult1
                .asQuery(XdUser)
                .asSequence())
        }
        return userSuggestionFilteringFeatureFlag.filterUsers(users1.asIterable())
    }

    open override fun getSortedGroupsAndUsersForVisibility(moveToTop: Iterable<Entity>, issue: Entity, prefix: String) : Iterable<Entity> {
        val trimmedLowCasePrefix = prefix.trim().toLowerCase()

        // These IDs are later removed from the groups and users, so pinned entities appear once.
        val topIds = DatabaseUtils.toIdSet(moveToTop)
        // With a prefix, a pinned group stays only if its lower-cased name contains it, and any
        // other pinned entity counts as a user and stays only if the prefix-tree search also finds
        // it. For prefix "dev", a pinned group "Developers" stays and "QA" is dropped.
        val topEntities = if (trimmedLowCasePrefix.isNotEmpty()) {
            val topUsers: MutableList<Entity> = arrayListOf()
            val topGroups: MutableList<Entity> = arrayListOf()
            moveToTop.forEach {
                if (XdUserGroup.entityType == it.type) {
                    // With a prefix, a pinned group that has no name is dropped.
                    it.getProperty("name")?.let { groupName ->
                        if ((groupName as String).toLowerCase().contains(trimmedLowCasePrefix)) {
                            topGroups.add(it)
                        }
                    }
                } else {
                    topUsers.add(it)
                }
            }
            val foundUsers = userFilterService.searchInPrefixTree(trimmedLowCasePrefix)
            QueryOperations.concat(topGroups, QueryOperations.intersect(topUsers, foundUsers))
        } else {
            moveToTop
        }
        val xdIssue = issue.toXd<XdIssue>()
        val project = xdIssue.project.entity
        // Group names are matched lower-cased, so the groups get the lower-cased prefix.
        val relevantGroups = getSortedGroupsForVisibility(project, trimmedLowCasePrefix)
            .filter { !topIds.contains(it.id) }
        // The raw prefix is passed because the user method trims and lower-cases it itself.
        val sortedUsers = getSortedUsersForVisibility(xdIssue, prefix, topIds)

        // The output order is pinned entities, then groups, then users.
        val users = sequence<Entity> {
            yieldAll(topEntities)
            yieldAll(relevantGroups)
            yieldAll(sortedUsers.asSequence().map { it.entity })
        }.asIterable()

        return users
    }

    open override fun getSortedGroupsAndUsersForVisibility(ctx: Context, prefix: String?): Iterable<Entity> {
        val trimmedLowCasePrefix = prefix?.trim()?.toLowerCase() ?: ""
        return sequence<Entity> {
            // Groups are produced before users for the context.
            yieldAll(getSortedGroupsForVisibility(ctx, trimmedLowCasePrefix))
            getSortedUsersForVisibility(ctx, trimmedLowCasePrefix).forEach { yield(it.entity) }
        }.asIterable()
    }

    override fun getSortedUsersForVisibility(ctx: Context, prefix: String?): Iterable<XdUser> {
        val guest = userService.guest.toXd<XdUser>()
        val trimmedLowCasePrefix = prefix?.trim()?.toLowerCase() ?: ""

        // Keeps every match except the guest for which the context grants READ_ISSUE; banned users
        // are not filtered here.
        val searchResult = userFilterService.searchInPrefixTree(trimmedLowCasePrefix) {
            it != guest && ctx.hasPermissionForSelectedIssuesProjects(Permission.READ_ISSUE, it.entity)
        }

        return userSuggestionFilteringFeatureFlag.filterUsers(searchResult.asQuery(XdUser).asIterable())
    }

    /**
     * A null context or no selected projects gives an empty result. One project gets relevance
     * sorting, while several get name sorting.
     */
    override fun getSortedGroupsForVisibility(context: Context?, prefix: String?): Iterable<Entity> {
        if (context == null) {
            return emptyList()
        }
        val projects = context.selectedProjects
        if (projects.isEmpty()) {
            return emptyList()
        }
        if (projects.size == 1) {
            val project = projects.first()
            return getSortedGroupsForVisibility(project, prefix)
        }
        return getSortedGroupsForVisibility(projects, prefix)
    }

    /**
     * No prefix filtering or sorting is done. Project groups of every selected project plus own
     * groups are deduplicated, and team groups are kept.
     */
    open override fun getAllGroupsForVisibility(context: Context?): Iterable<Entity> {
        if (context == null) {
            return emptyList()
        }
        val projects = context.selectedProjects
        val topGroups = mutableListOf<Entity>()
        projects.forEach {
            topGroups.addAll(getProjectGroups(it))
        }

        return (topGroups + getUserGroups()).distinct()
    }

    private fun getSortedGroupsForVisibility(projects: Iterable<Entity>, prefix: String?): Iterable<Entity> {
        val assigneeGroups = mutableListOf<Entity>()

        projects.forEach {
            assigneeGroups.addAll(getProjectGroups(it))
        }

        val userGroups = getUserGroups()

        // With a prefix the merged list is only filtered, not deduplicated or sorted.
        if (!prefix.isNullOrEmpty()) {
            return (assigneeGroups + userGroups).filterByPrefix(requireNotNull(prefix))
        }

        // Project groups in collection order, then own non-team groups in ascending name order.
        return QueryOperations.distinct(QueryOperations.concat(assigneeGroups, sortGroupsByName(teamProvider.excludeTeamGroups(userGroups))))
    }

    private fun getUserGroups(): Iterable<Entity> {
        val userStorable = asPersistentClass(user) as UserImpl
        // The all-users group is left out of the user's own groups.
        return userStorable.getUserGroupsExcludingAllUsersGroup(user)
    }

    private fun sortGroupsByName(groups: Iterable<Entity>): TreeKeepingEntityIterable {
        return QueryOperations.query(groups, "UserGroup", SortByProperty(null, "name", true))
    }

    private fun sortGroupsByRelevance(project: Entity, groups: Iterable<Entity>): Iterable<Entity> {
        // Fails with a cast error unless the current session is a PersistentStoreTransaction.
        val txn = DnqUtils.getCurrentPersistentSession() as PersistentStoreTransaction
        val usages = UserGroupsUsagesHandler.get(txn, queryEngine)
        val projectId = project.id.localId

        // Both maps iterate in ascending key order, which sets the final order.
        val relevantGroups = TreeMap<Long, MutableList<Entity>>() //sorted by usages count in current project
        val irrelevantGroups = TreeMap<String, MutableList<Entity>>() //sorted by name
        groups.forEach {
            val groupId = it.id.localId
            // A null count means the group has no recorded usage in this project.
            val relevant = usages.get(groupId, projectId)
            if (relevant == null) {
                // Each group without usages must have a string name, or the cast throws.
                val property = it.getProperty("name") as String
                // Groups with equal names share one list and keep their input order.
                irrelevantGroups.getOrPut(property) { mutableListOf() }.add(it) //groups are sorted by name
            } else {
                // Counts are stored negated so ascending keys give descending counts: counts 5 and
                // 2 become keys -5 and -2, so the group with 5 comes first.
                relevantGroups.getOrPut(-relevant) { mutableListOf() }.add(it) //count is in descending order
            }
        }

        // Used groups by count come before unused groups by name; string order is case-sensitive,
        // so "Zeta" sorts before "alpha".
        return relevantGroups.values.flatten() + irrelevantGroups.values.flatten()
    }
}

// Keeps the entities whose lower-cased "name" property contains the given prefix.
fun Iterable<Entity>.filterByPrefix(prefix: String): Iterable<Entity> =
        this.filter {
            // A missing or non-string name counts as "", so such an entity matches only an empty
            // prefix. The prefix itself is not lower-cased here, so callers pass it already
            // lower-cased.
            it.getProperty("name").let {
                (it as? String) ?: ""
            }.toLowerCase().contains(prefix)
        }
