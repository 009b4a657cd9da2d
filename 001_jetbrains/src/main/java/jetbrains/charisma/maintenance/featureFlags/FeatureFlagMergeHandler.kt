/*
 * Keeps stored per-group feature flag states in step when a user group is merged or deleted. Every
 * state linked to the old group is relinked to the new one, and the provider gets the recomputed
 * value. Deletion is handled as a merge into the successor.
 */
package jetbrains.charisma.maintenance.featureFlags

import jetbrains.charisma.maintenance.featureFlags.base.PerGroupFlagValue
import jetbrains.charisma.service.XdUserGroupMergeHandler
import jetbrains.exodus.query.LinkEqual
import jetbrains.youtrack.gaprest.db.util.asIterable
import jetbrains.youtrack.persistent.XdUserGroup
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList
import org.springframework.stereotype.Component

@Component
class FeatureFlagMergeHandler : XdUserGroupMergeHandler {
    override fun groupMerged(from: XdUserGroup, to: XdUserGroup) {
        //remove from group, add to group
        val featureFlagStates = XdFeatureFlagState.query(LinkEqual("groups", from.entity)).asSequence()
        featureFlagStates.forEach {
            it.groups.remove(from)
            it.groups.add(to)
            // Recomputes the flag value from the edited group set and hands it to
            // featureFlagProvider under the state's property name.
            featureFlagProvider.setValue(it.propertyName, PerGroupFlagValue.get(it.groups.asIterable()))
        }
    }

    override fun groupDeleted(deleted: XdUserGroup, successor: XdUserGroup) {
        groupMerged(deleted, successor)
    }

    override fun hasUsages(group: XdUserGroup): Boolean {
        // Loads every stored state into a list and checks each one's groups for the given group.
        return XdFeatureFlagState.all().toList().any { it.groups.contains(group) }
    }
}
