/*
 * Holds a feature flag state that applies to every user alike: enabled reports the all-users group
 * as its only group, and disabled reports none.
 */
package jetbrains.charisma.maintenance.featureFlags.base

import jetbrains.charisma.persistent.allUsersGroup
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.features.FeatureFlagValue

open class GlobalFlagValue(val value: Boolean) : FeatureFlagValue {

  override fun isEnabled(): Boolean = value

  override fun getUserGroups(): Iterable<Entity> = if (value) listOf(allUsersGroup) else listOf()

  companion object {
    val ENABLED = GlobalFlagValue(true)
    val DISABLED = GlobalFlagValue(false)

    // Hands back one of the two shared instances instead of creating a new one.
    fun get(value: Boolean): FeatureFlagValue = if (value) ENABLED else DISABLED
  }
}
