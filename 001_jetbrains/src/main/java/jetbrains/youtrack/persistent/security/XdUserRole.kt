/*
 * Stores one role assignment as a child record of both a user's userRoles and a user group's
 * groupRoles, linking exactly one XdRole and any number of projects.
 */
package jetbrains.youtrack.persistent.security

import jetbrains.charisma.persistence.security.UserRoleImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserGroup
import kotlinx.dnq.XdEntity
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdParent

class XdUserRole(entity: Entity) : XdEntity(entity) {
    companion object : XdLegacyEntityType<UserRoleImpl, XdUserRole>()

    var user: XdUser by xdParent(XdUser::userRoles)
    var userGroup: XdUserGroup by xdParent(XdUserGroup::groupRoles)

    /**
     * Deleting the role deletes this assignment.
     */
    var role: XdRole by xdLink1(XdRole, onTargetDelete = OnDeletePolicy.CASCADE)
    /**
     * Deleting any one linked project deletes the whole assignment, not only that link.
     */
    val projects by xdLink0_N(XdProject, onTargetDelete = OnDeletePolicy.CASCADE)
}
