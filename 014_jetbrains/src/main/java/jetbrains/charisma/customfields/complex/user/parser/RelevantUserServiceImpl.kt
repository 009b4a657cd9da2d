/*
 * Suggests users for a user picker on one or more issues, filtered by a typed prefix. The result
 * is produced lazily in three groups. The first group is people already tied to the issues: the
 * reporter, the last updater, values of user-type fields and comment authors, sorted by full name.
 * The second group applies only to prefixes shorter than four characters: users allowed on the
 * secured issues or, if no issue is secured, members of the projects' teams. The last group is any
 * other prefix-tree match that can read every non-draft issue. Each later group skips users
 * already yielded, the current user, the guest and banned users.
 */
package jetbrains.charisma.customfields.complex.user.parser

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.XdUserProjectCustomField
import jetbrains.charisma.customfields.persistence.fields
import jetbrains.charisma.main.toCollection
import jetbrains.charisma.persistence.user.UserImpl
import jetbrains.charisma.persistent.DatabaseUtils
import jetbrains.charisma.persistent.currentUser
import jetbrains.charisma.plugin.XdRelevantUserService
import jetbrains.charisma.plugins.RelevantUserService
import jetbrains.charisma.service.userFilterService
import jetbrains.charisma.service.userService
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.PersistentStoreTransaction
import jetbrains.exodus.entitystore.iterate.EntityIdSet
import jetbrains.exodus.entitystore.iterate.EntityIterableBase
import jetbrains.exodus.entitystore.util.EntityIdSetFactory
import jetbrains.exodus.query.PropertyEqual
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.ring.RingTeamApi
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserGroup
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.and
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.flatMapDistinct
import kotlinx.dnq.query.intersect
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.plus
import kotlinx.dnq.query.query
import kotlinx.dnq.toXd
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component("relevantUserService")
class RelevantUserServiceImpl : XdRelevantUserService, RelevantUserService {

    /**
     * Resolves each project's team group in getTeamUsers.
     */
    @Autowired
    lateinit var ringTeamApi: RingTeamApi

    override fun suggestXdUsers(prefix: String?, issues: Iterable<XdIssue>): Iterable<XdUser> {
        // A null prefix becomes empty, which addUser and getFilteredUsers treat as no prefix
        // filtering.
        val preparedPrefix = prefix?.trim() ?: ""
        val relevantUsers = getRelevantUsers(preparedPrefix, issues)

        // getRelevantUsers removes only the guest, so the current user is dropped here.
        relevantUsers -= currentUser.get().toXd<XdUser>()
        val guest = userService.guest.toXd<XdUser>()
        val loggedInUser = currentUser.get().toXd<XdUser>()
        // Ids of all banned users are collected once, so the per-user filters below can test
        // membership without running a query.
        val isBannedId = (PropertyEqual("banned", true)
                .instantiate("User", transientEntityStore.queryEngine, transientEntityStore.modelMetaData) as EntityIterableBase)
                .toSet(DnqUtils.getCurrentPersistentSession() as PersistentStoreTransaction)

        // short prefixes additionally suggest users permitted on the issues or members of the project teams
        val additionalUsers = if (preparedPrefix.length < 4)
            // getPermittedUsers returns null only when no issue is secured, so team members are a
            // fallback for that case alone. An empty permitted set does not fall back.
            getPermittedUsers(guest, loggedInUser, preparedPrefix, relevantUsers, isBannedId, issues)
                    ?: getTeamUsers(guest, loggedInUser, preparedPrefix, relevantUsers, isBannedId, issues)
        else
            emptySet<XdUser>()

        // The sequence is lazy. The prefix-tree search does not start until the consumer reaches
        // the third group, and by then yieldedAdditionalUsers already holds the whole second
        // group.
        return sequence {
            yieldAll(relevantUsers.sortedBy { it.fullName })

            val yieldedAdditionalUsers = mutableSetOf<XdUser>()
            additionalUsers.forEach {
                yield(it)
                yieldedAdditionalUsers += it
            }

            // For prefixes of four or more characters, the second group is empty, so this search
            // follows the relevant users directly.
            val users = userFilterService.searchInPrefixTree(preparedPrefix) { user ->
                user != loggedInUser &&
                        user != guest &&
                        !isBannedId.contains(user.entityId) &&
                        (user !in relevantUsers) &&
                        (user !in yieldedAdditionalUsers) &&
                        issues.all { issue ->
                            issue.isDraft || issue.isAccessible(Operation.READ, user)
                        }
            }
                    .asQuery(XdUser)
                    .asIterable()
            yieldAll(users)
        }.asIterable()
    }

    override fun suggestUsers(prefix: String?, issues: Iterable<Entity>): Iterable<Entity> {
        return suggestXdUsers(prefix, issues.asQuery(XdIssue).asIterable())
                .asSequence()
                .map { xdUser -> xdUser.entity }
                .asIterable()
    }

    private fun getPermittedUsers(guest: XdUser, loggedInUser: XdUser, prefix: String, except: Set<XdUser>,
                                  banned: EntityIdSet, issues: Iterable<XdIssue>): Iterable<XdUser>? {
        // Secured issues are intersected and unsecured ones are skipped. Example: issue A permits
        // {u1, u2} and issue B permits {u2, u3}, so only u2 remains. If no issue is secured, the
        // fold stays null.
        val permitted = issues.fold(null as XdQuery<XdUser>?) { prev, issue ->
            if (issue.isSecured) {
                val query = (issue.permittedUser + issue.permittedGroup.flatMapDistinct(XdUserGroup::users))
                if (prev != null) prev intersect query ?: query else query
            } else prev
        } ?: return null

        // The query is turned into an id set for cheap contains checks in getFilteredUsers.
        val filter = DatabaseUtils.toIdSet(permitted.entityIterable)

        return getFilteredUsers(guest, loggedInUser, prefix, except, banned, filter)
    }

    private fun getFilteredUsers(guest: XdUser, loggedInUser: XdUser, prefix: String, except: Set<XdUser>,
                                 banned: EntityIdSet, filter: EntityIdSet): Iterable<XdUser> {
        // An empty prefix scans every user, and the id filter then narrows the result.
        val users = if (prefix.isEmpty()) UserImpl.all() else userFilterService.searchInPrefixTree(prefix)

        val result = users.asSequence().mapNotNull { entity ->
            if (filter.contains(entity.id) && !banned.contains(entity.id)) {
                val xdUser = entity.toXd<XdUser>()
                if (xdUser != guest && xdUser != loggedInUser && xdUser !in except) xdUser else null
            } else {
                null
            }
        }.asIterable()


        return result
    }

    private fun getTeamUsers(guest: XdUser, loggedInUser: XdUser, prefix: String, except: Set<XdUser>,
                             banned: EntityIdSet, issues: Iterable<XdIssue>): Iterable<XdUser> {
        // Projects are deduplicated in first-seen order. Projects without a team are skipped, and
        // distinct merges projects that share one team group.
        val teams = issues.toCollection(LinkedHashSet(), { it.project.entity })
                .mapNotNull { ringTeamApi.getProjectTeam(it)?.toXd() as XdUserGroup? }
                .distinct()

        if (teams.isEmpty()) {
            return emptyList()
        }

        return if (teams.size == 1) {
            // With a single team, its user ids are used directly and no merging is needed.
            val filter = DatabaseUtils.toIdSet(teams.first().users.entityIterable)
            getFilteredUsers(guest, loggedInUser, prefix, except, banned, filter)
        } else {
            // add returns the resulting set, so the variable must be reassigned on every call.
            var filter = EntityIdSetFactory.newSet()
            teams.forEach { team ->
                team.users.entityIterable.forEach { user ->
                    filter = filter.add(user.id)
                }
            }

            getFilteredUsers(guest, loggedInUser, prefix, except, banned, filter)
        }
    }

    /**
     * Collects users linked to each issue, keeping only those whose key matches the prefix.
     */
    override fun getRelevantUsers(prefix: String, issues: Iterable<XdIssue>): MutableSet<XdUser> {
        val relevantUsers = hashSetOf<XdUser>()
        for (issue in issues) {
            addUser(relevantUsers, issue.reporter, prefix)
            addUser(relevantUsers, issue.updatedBy, prefix)

            // Limits the fields to user-type fields attached to this issue's project. Each
            // prototype is read once through mapDistinct.
            val userFields = XdUserProjectCustomField.all().intersect(issue.project.fields)
            for (field in userFields.mapDistinct(XdProjectCustomField::prototype).asIterable()) {
                val userValues = field.getValues(issue)
                for (userValue in userValues) {
                    // The cast relies on user-type fields holding only XdUser values.
                    addUser(relevantUsers, userValue as XdUser, prefix)
                }
            }

            // Comment authors are collected once per issue, excluding system and service accounts.
            val users = issue.comments.mapDistinct(XdIssueComment::author).query(
                    XdUser::isSystem ne true and (XdUser::isService ne true)
            )
            for (user in users.asIterable()) {
                addUser(relevantUsers, user, prefix)
            }
        }
        // The guest can appear as a reporter, a field value or an author, so it is removed once
        // after all issues are processed.
        relevantUsers -= userService.guest.toXd<XdUser>()
        return relevantUsers
    }

    private fun addUser(container: MutableSet<XdUser>, user: XdUser, prefix: String) {
        // Banned users are never added, whatever the prefix.
        if (user.banned) return

        if (prefix.isEmpty())
            container.add(user)
        else if (UserFieldValue.getUserKey(user).any { it.first.toLowerCase().startsWith(prefix.toLowerCase()) })
            container.add(user)
    }
}
