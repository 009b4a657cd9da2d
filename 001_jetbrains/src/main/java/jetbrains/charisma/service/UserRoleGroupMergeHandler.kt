/*
 * Keeps user roles in line with group changes. On merge, roles of the source group are moved to
 * the target. On deletion, roles of the deleted group are deleted, not moved to the successor.
 * hasUsages reports whether any role still references the group.
 */
package jetbrains.charisma.service

import jetbrains.youtrack.persistent.XdUserGroup
import jetbrains.youtrack.persistent.security.XdUserRole

import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.isNotEmpty

import org.springframework.stereotype.Service

@Service
class UserRoleGroupMergeHandler : XdUserGroupMergeHandler {
    override fun groupMerged(from: XdUserGroup, to: XdUserGroup) {
        XdUserRole.filter { it.userGroup eq from }.asSequence().forEach { role ->
            role.userGroup = to
        }
    }

    override fun groupDeleted(deleted: XdUserGroup, successor: XdUserGroup) {
        XdUserRole.filter { it.userGroup eq deleted }.asSequence().forEach(XdUserRole::delete)
    }

    override fun hasUsages(group: XdUserGroup): Boolean {
        return XdUserRole.filter { it.userGroup eq group }.isNotEmpty
    }
}
