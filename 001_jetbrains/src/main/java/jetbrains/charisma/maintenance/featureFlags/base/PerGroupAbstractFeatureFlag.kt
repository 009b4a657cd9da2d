/*
 * Base for feature flags that are switched on per user group, offering every UserGroup entity as a
 * possible choice.
 */
package jetbrains.charisma.maintenance.featureFlags.base

import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.youtrack.api.features.FeatureFlagValue
import jetbrains.youtrack.persistent.XdUserGroup
import kotlinx.dnq.toXd

abstract class PerGroupAbstractFeatureFlag(propertyName: String, defaultValue: Boolean = false) :
  AbstractFeatureFlag(propertyName, defaultValue) {

  /**
   * Each entity is wrapped as an XdUserGroup, and PerGroupFlagValue.get then turns an empty list
   * into disabled and an all-users group into enabled.
   */
  override fun getFlagValueForGroups(groups: Iterable<Entity>): FeatureFlagValue =
    PerGroupFlagValue.get(groups.map { it.toXd<XdUserGroup>() })

  override fun getAllPossibleUserGroups(): Iterable<Entity> = QueryOperations.queryGetAll("UserGroup")
}
