/*
 * Matches user groups by name and picks a default resolution per group kind: the all-users group
 * is skipped, a local group named as the registered-users default is merged, and any other clash
 * falls back to the inherited resolution.
 */
package jetbrains.jetpass.hub2hub.conflicts.collectors

import jetbrains.jetpass.hub2hub.conflicts.resolution.AbstractConflictResolution
import jetbrains.jetpass.hub2hub.conflicts.resolution.MergeConflictResolution
import jetbrains.jetpass.hub2hub.conflicts.resolution.SkipConflictResolution
import jetbrains.jetpass.hub2hub.executors.ExecutorsContainer
import jetbrains.jetpass.service.api.DefaultUserGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdAllUsersGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull

class UserGroupNamesCollector(container: ExecutorsContainer) : Collector<String, XdBaseUserGroup>(container) {
  override fun all(): XdQuery<XdBaseUserGroup> {
    return XdBaseUserGroup.all()
  }

  override val propertyName: String get() = "name"

  override fun findFirst(key: String): XdBaseUserGroup? {
    return all().firstOrNull(XdBaseUserGroup::name eq key)
  }

  override fun getValue(entity: XdBaseUserGroup): String? = entity.name

  override fun getDefaultResolution(local: XdBaseUserGroup,
                                    remote: XdBaseUserGroup): AbstractConflictResolution {
    // Checked before the name test, so an all-users group is skipped even when its name equals the
    // registered-users name.
    if (local is XdAllUsersGroup) {
      return SkipConflictResolution(executors, remote.entityId, local.entityId)

    } else if (DefaultUserGroup.REGISTERED_USERS == local.name) {
      // Takes the remote id first and the local id second, the same order as the skip case above.
      return MergeConflictResolution(executors, remote.entityId, local.entityId)
    }
    return super.getDefaultResolution(local, remote)
  }
}
