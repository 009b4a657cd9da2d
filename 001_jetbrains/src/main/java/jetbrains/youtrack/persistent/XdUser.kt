/*
 * Wraps a stored user record as a typed entity, with most computed values and actions handed to
 * the legacy user type (`mpsType`) along with the wrapped `entity`; results come back through
 * `toXd` or `asQuery`. Link declarations set deletion rules: drafts, draft comments and watch
 * rules are deleted with the user, tags and votes are cleared, and links to visible issues,
 * comments and attachments carry a FAIL rule for when their target is deleted. Creation through
 * `new` always calls `register` before the caller's initializer.
 */
package jetbrains.youtrack.persistent

import jetbrains.charisma.persistence.user.UserImpl
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.user.XdApiKey
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.workflow.annotations.ApiDoc
import jetbrains.youtrack.api.workflow.annotations.ApiDocReturns
import jetbrains.youtrack.api.workflow.annotations.ApiMethod
import jetbrains.youtrack.api.workflow.annotations.ApiScope
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.security.XdUserRole
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.toXd
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLongProp

open class XdUser(entity: Entity) : XdBaseUser(entity) {
    companion object : XdLegacyEntityType<UserImpl, XdUser>() {
        /**
         * Looks the login up through the legacy type and returns null when that lookup yields
         * null.
         */
        fun findUser(login: String): XdUser? = UserImpl.findUser(login)?.toXd()

        // registers the user before running the caller's initializer
        override fun new(init: XdUser.() -> Unit) = super.new {
            register()
            // Because this runs after `register`, any property the caller sets here is written
            // after registration.
            init(this)
        }
    }

    var banned by xdBooleanProp()
    var root by xdBooleanProp()

    val tags by xdLink0_N(XdIssueTag::owner, onDelete = OnDeletePolicy.CLEAR)

    val votedIssues by xdLink0_N(XdIssue::voters, onDelete = OnDeletePolicy.CLEAR)
    /**
     * The FAIL rule applies when the linked issue is deleted while this link still points to it;
     * the two links below use the same rule.
     */
    val visibleIssues: XdMutableQuery<XdIssue> by xdLink0_N(XdIssue::permittedUser, onTargetDelete = OnDeletePolicy.FAIL)
    val visibleComments: XdMutableQuery<XdBaseIssueComment> by xdLink0_N(XdBaseIssueComment::permittedUser, onTargetDelete = OnDeletePolicy.FAIL)
    val visibleAttachments: XdMutableQuery<XdIssueAttachment> by xdLink0_N(XdIssueAttachment::permittedUser, onTargetDelete = OnDeletePolicy.FAIL)
    val groups by xdLink0_N(XdUserGroup::users)
    val userRoles by xdLink0_N(XdUserRole::user)

    /**
     * This link has no inverse property and is stored under the name "draft". Deleting the user
     * deletes its drafts, and deleting an issue only removes it from this set.
     */
    val draftIssues by xdLink0_N(XdIssue, onDelete = OnDeletePolicy.CASCADE, onTargetDelete = OnDeletePolicy.CLEAR, dbPropertyName = "draft")

    val draftComments: XdMutableQuery<XdDraftComment> by xdLink0_N(XdDraftComment::owner, onDelete = OnDeletePolicy.CASCADE)

    val watchRules: XdMutableQuery<XdWatchRule> by xdLink0_N(XdWatchRule::owner, onDelete = OnDeletePolicy.CASCADE)

    val visibleNameWithLogin: String get() = mpsType.getVisibleNameWithLogin(entity)

    val visibleName: String get() = mpsType.getVisibleName(entity)

    var profile by xdLink1(XdUserProfile)

    var searchRequest by xdLink0_1(XdSearchRequest)

    val apiKeys by xdLink0_N(XdApiKey::owner)

    val isGuest: Boolean get() = mpsType.isGuest(entity)

    val isSystem: Boolean get() = mpsType.isSystem(entity)

    val isService: Boolean get() = mpsType.isService(entity)

    var registered by xdLongProp()

    val avatarUrl: String get() = mpsType.getAvatarUrl(entity)

    val visibleGroupsSorted
        get() = mpsType.getVisibleUserGroupsSorted(entity).asQuery(XdUserGroup)

    val userGroupsExcludingAllUserGroups
        get() = mpsType.getUserGroupsExcludingAllUsersGroup(entity).asQuery(XdUserGroup)

    /**
     * Passing false asks the legacy lookup not to create a draft, so the result is null when this
     * user has none for the issue.
     */
    fun getDraftComment(issue: XdIssue): XdDraftComment? = mpsType.getCommentDraft(issue.entity, false, entity)?.toXd()

    /**
     * Passing true lets the legacy lookup create the draft when it is missing, which is why the
     * result is non-null.
     */
    fun getOrCreateDraftComment(issue: XdIssue): XdDraftComment {
        return mpsType.getCommentDraft(issue.entity, true, entity).toXd()
    }

    /**
     * The default is read from `loggedInUser` on every call. The check asks whether `user` may
     * perform `operation` on this user.
     */
    fun isAccessible(operation: Operation, user: XdUser = loggedInUser.toXd()): Boolean {
        return mpsType.isAccessible(operation, user.entity, entity)
    }

    /**
     * Every given project's entity goes into one list for the all-projects check. With no
     * arguments, the list is empty.
     */
    fun hasPermissionInProject(permission: Permission, vararg project: XdProject): Boolean {
        return mpsType.hasPermissionInAllProject(permission, project.map { it.entity }, entity)
    }

    fun hasPermission(permission: Permission): Boolean {
        return mpsType.hasPermission(permission, entity)
    }

    fun hasPermission(persistentClassName: String, operation: Operation): Boolean {
        return mpsType.hasPermission(persistentClassName, operation, entity)
    }

    val userRolesInMemory: Iterable<XdUserRole>
        get() = mpsType.getUserRolesInMemory(entity).map { it.toXd<XdUserRole>() }

    fun fixLogin() = mpsType.fixLogin(entity)

    fun isInGroup(group: XdUserGroup): Boolean = mpsType.isInGroup(group.entity, entity)

    /**
     * Only this name-based overload is exposed to workflow scripts. The overload that takes a
     * group entity is not.
     */
    @ApiDoc("Checks whether the user is a member of the specified group.")
    @ApiDocReturns("If the user is a member of the specified group, returns `true`.")
    @ApiMethod(scopes = [ApiScope.WORKFLOW])
    fun isInGroup(@ApiDoc("The name of the group to check for.") groupName: String) =
            mpsType.isInGroup(groupName, entity)

    @ApiMethod(name = "addToGroup", scopes = [ApiScope.PLUGIN])
    fun addGroup(group: XdUserGroup) = mpsType.addGroup(group.entity, entity)

    fun removeGroup(group: XdUserGroup) = mpsType.removeGroup(group.entity, entity)

    fun register() = mpsType.register(entity)
}
