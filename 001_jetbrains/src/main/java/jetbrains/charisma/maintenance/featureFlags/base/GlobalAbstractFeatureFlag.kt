/*
 * A feature flag that is either on for everyone or off. Any group list containing the all-users
 * group maps to ENABLED, and anything else, such as [devs] alone, maps to DISABLED. The all-users
 * group is the only group offered.
 */
package jetbrains.charisma.maintenance.featureFlags.base

import jetbrains.charisma.persistent.xdAllUsersGroup
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.features.FeatureFlagValue
import jetbrains.youtrack.persistent.XdUserGroup

import kotlinx.dnq.toXd

abstract class GlobalAbstractFeatureFlag(propertyName: String, defaultValue: Boolean = false) : AbstractFeatureFlag(propertyName, defaultValue) {
    override fun getFlagValueForGroups(groups: Iterable<Entity>): FeatureFlagValue {
        val enabled = groups.any { it.toXd<XdUserGroup>().allUsersGroup }
        return if (enabled) GlobalFlagValue.ENABLED else GlobalFlagValue.DISABLED
    }

    override fun getAllPossibleUserGroups(): Iterable<Entity> = listOf(xdAllUsersGroup.entity)
}
