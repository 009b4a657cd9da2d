/*
 * Moves sharing settings from a merged user group to the target group. When a group is deleted,
 * its sharing settings are deleted rather than reassigned to the successor. Also reports whether
 * any sharing settings still refer to a group.
 */
package jetbrains.charisma.service

import jetbrains.youtrack.persistent.XdSharingSettings
import jetbrains.youtrack.persistent.XdUserGroup
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.isNotEmpty
import org.springframework.stereotype.Service

@Service
class SharingSettingsUserGroupMergeHandler: XdUserGroupMergeHandler {
    override fun groupMerged(from: XdUserGroup, to: XdUserGroup) {
        XdSharingSettings.filter { it.userGroup eq from }.asSequence().forEach {
            it.userGroup = to
        }
    }

    override fun groupDeleted(deleted: XdUserGroup, successor: XdUserGroup) {
        XdSharingSettings.filter { it.userGroup eq deleted }.asSequence().forEach {
            it.delete()
        }
    }

    override fun hasUsages(group: XdUserGroup): Boolean {
        return XdSharingSettings.filter { it.userGroup eq group }.isNotEmpty
    }
}
