/*
 * Flag state that is on only for members of the chosen user groups, checked against the current
 * user on each call.
 */
package jetbrains.charisma.maintenance.featureFlags.base

import jetbrains.charisma.main.isNotEmpty
import jetbrains.charisma.persistent.currentUser
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.features.FeatureFlagValue
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserGroup
import kotlinx.dnq.toXd

open class PerGroupFlagValue(groups: Iterable<XdUserGroup> = listOf()) : FeatureFlagValue {

  private val groups = groups.toSet()

  /**
   * An empty set gives false, and the check stops at the first group that contains the user.
   */
  override fun isEnabled(): Boolean =
    groups.any { currentUser.get().toXd<XdUser>().isInGroup(it) }

  override fun getUserGroups(): Iterable<Entity> = groups.map { it.entity }

  companion object {
    /**
     * Any all-users group returns the shared enabled value, and no groups at all returns the
     * shared disabled value.
     */
    fun get(groups: Iterable<XdUserGroup>): FeatureFlagValue = when {
      groups.any { it.allUsersGroup } -> GlobalFlagValue.ENABLED
      groups.isNotEmpty() -> PerGroupFlagValue(groups)
      else -> GlobalFlagValue.DISABLED
    }
  }
}
