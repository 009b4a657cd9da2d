/*
 * Adapts a feature flag's user groups to a database entity collection. Iteration reads the flag's
 * current group set, while add and remove each build a new set and hand it to enableForGroups.
 * Only groups from allPossibleUserGroups can be added; any other group raises a localized
 * bad-request error.
 */
package jetbrains.charisma.maintenance.featureFlags

import jetbrains.charisma.persistent.security.UserGroup
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.QueryEngine
import jetbrains.youtrack.gaprest.db.DatabaseEntities
import jetbrains.youtrack.gaprest.exception.LocalizedBadRequestException
import jetbrains.youtrack.gaprest.transientEntityStore
import kotlin.reflect.KClass

class FeatureFlagGroups(featureFlag: FeatureFlag) : DatabaseEntities<UserGroup> {
    override val entityType: KClass<out UserGroup> get() = UserGroup::class
    /**
     * Throws here if the FeatureFlag wraps no flag.
     */
    private val flag = featureFlag.featureFlag!!

    override val iterable: Iterable<Entity> get() = flag.value.userGroups
    override val queryEngine: QueryEngine get() = transientEntityStore.queryEngine

    override fun add(element: UserGroup) = when (flag.allPossibleUserGroups.contains(element.entity)) {
        // Passes the old set plus the new group, and returns true even if the group was already
        // present.
        true -> flag.enableForGroups(flag.value.userGroups.plus(element.entity)).let { true }
        else -> throw LocalizedBadRequestException("FeatureFlag.cant_set_group")
    }

    // Removing all groups switches the flag off.
    override fun clear() {
        // The stored group set is left untouched; only the enabled state changes.
        flag.isEnabled = false
    }

    /**
     * Returns true even when the group was not in the set.
     */
    override fun remove(element: UserGroup): Boolean = flag
        .enableForGroups(flag.value.userGroups.filter { it != element.entity })
        .let { true }
}
