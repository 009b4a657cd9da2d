/*
 * Maps a stored user group entity onto typed properties and links: a constrained name, member
 * users, a parent/children tree of groups, its root, an icon, roles, and the issues, comments,
 * attachments and sharing settings that point at it as their permitted group. The delete policies
 * on each link decide whether removing either end is blocked or just drops the link. Groups are
 * created through the companion's new functions, which build the entity with the UserGroupImpl
 * constructor and then run the init block. aggregatedUsers and userRoles are computed by casting
 * mpsType to UserGroupImpl.
 */
package jetbrains.youtrack.persistent

import jetbrains.charisma.persistence.security.UserGroupImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.workflow.annotations.Access
import jetbrains.youtrack.api.workflow.annotations.ApiJsIgnore
import jetbrains.youtrack.api.workflow.annotations.ApiPropertiesContainer
import jetbrains.youtrack.api.workflow.annotations.ApiProperty
import jetbrains.youtrack.api.workflow.annotations.ApiPropertyAccess
import jetbrains.youtrack.api.workflow.annotations.ApiScope
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.persistent.security.XdUserRole
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.simple.containsNone
import kotlinx.dnq.simple.PropertyConstraintBuilder
import jetbrains.charisma.persistent.Constraints

@ApiPropertiesContainer
class XdUserGroup(entity: Entity) : XdEntity(entity) {
    /**
     * The true argument makes the name unique as well as required, and nameConstraints rejects
     * forbidden path characters.
     */
    var name by xdRequiredStringProp(true) { nameConstraints() }

    var description by xdStringProp()

    /**
     * FAIL on both sides means a group cannot be deleted while it has users, and a user cannot be
     * deleted while still linked here.
     */
    val users: XdMutableQuery<XdUser> by xdLink0_N(
            XdUser::groups,
            onDelete = OnDeletePolicy.FAIL, onTargetDelete = OnDeletePolicy.FAIL
    )

    val children by xdChildren0_N(XdUserGroup::parent)

    val parent: XdUserGroup by xdParent(XdUserGroup::children)

    val root by xdParent(XdUserGroupRoot::groups)

    var icon by xdLink0_1(XdPersistentFile)

    val groupRoles by xdChildren0_N(XdUserRole::userGroup)

    @ApiJsIgnore
    @ApiProperty(access = [ApiPropertyAccess(access = Access.R, scope = ApiScope.WORKFLOW)])
    val allUsersGroup by xdBooleanProp()

    @ApiJsIgnore
    @ApiProperty(access = [ApiPropertyAccess(access = Access.R, scope = ApiScope.WORKFLOW)])
    var addNewUser by xdBooleanProp()

    /**
     * Not stored: each read asks UserGroupImpl.getUsers for the entity and wraps the result as an
     * XdUser query, so it can differ from the directly linked users.
     */
    val aggregatedUsers get() = (mpsType as UserGroupImpl).getUsers(entity).asQuery(XdUser)

    /**
     * CLEAR on both sides means deleting the group or the issue only removes the link.
     */
    val securedIssues: XdMutableQuery<XdIssue> by xdLink0_N(
            XdIssue::permittedGroup,
            onDelete = OnDeletePolicy.CLEAR, onTargetDelete = OnDeletePolicy.CLEAR
    )

    val securedComments: XdMutableQuery<XdBaseIssueComment> by xdLink0_N(
            XdBaseIssueComment::permittedGroup,
            onDelete = OnDeletePolicy.CLEAR, onTargetDelete = OnDeletePolicy.CLEAR
    )

    val securedAttachments: XdMutableQuery<XdIssueAttachment> by xdLink0_N(
            XdIssueAttachment::permittedGroup,
            onDelete = OnDeletePolicy.CLEAR, onTargetDelete = OnDeletePolicy.CLEAR
    )

    /**
     * Unlike the secured links, deleting the group fails while sharing settings still reference
     * it, though deleting a settings entry just clears the link.
     */
    val sharedFolderSettings: XdMutableQuery<XdSharingSettings> by xdLink0_N(
            XdSharingSettings::userGroup,
            onDelete = OnDeletePolicy.FAIL, onTargetDelete = OnDeletePolicy.CLEAR
    )

    companion object : XdLegacyEntityType<UserGroupImpl, XdUserGroup>() {
        override fun new(init: XdUserGroup.() -> Unit): XdUserGroup {
            val userGroup = UserGroupImpl.constructor().toXd<XdUserGroup>()
            // init runs only after the entity exists, so the block can set properties and links on
            // it.
            userGroup.init()
            return userGroup
        }

        // The init block defaults to doing nothing, so the name alone is enough.
        fun new(name: String, init: XdUserGroup.() -> Unit = {}): XdUserGroup {
            val userGroup = UserGroupImpl.constructor(name).toXd<XdUserGroup>()
            userGroup.init()
            return userGroup
        }
    }

    /**
     * Builds a new list on each read by converting every role from UserGroupImpl.getUserRoles with
     * toXd.
     */
    val userRoles: Iterable<XdUserRole> get() {
        return (mpsType as UserGroupImpl).getUserRoles(entity)
                .map { it.toXd<XdUserRole>() }
    }
}

/**
 * A group name is a path component of URLs: it may hold none of the forbidden path characters.
 */
private fun <R : XdEntity, T : String?> PropertyConstraintBuilder<R, T>.nameConstraints() = containsNone(Constraints.FORBIDDEN_PATH_CHARS)
