/*
 * Persists the permitted user groups of a named feature flag, as one entity per unique property
 * name with a many-link to XdUserGroup. save creates or replaces the stored group set. getValue
 * turns a stored record into a per-group value, or falls back to a global value when no record
 * exists.
 */
package jetbrains.charisma.maintenance.featureFlags

import jetbrains.charisma.maintenance.featureFlags.base.GlobalFlagValue
import jetbrains.charisma.maintenance.featureFlags.base.PerGroupFlagValue
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.features.FeatureFlagValue
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.persistent.XdUserGroup
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.addAll
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdRequiredStringProp

class XdFeatureFlagState(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdFeatureFlagState>("FeatureFlagState", LegacyStoreContainer) {
        fun save(propertyName: String, permittedGroups: Sequence<XdUserGroup>) {
            var subject = XdFeatureFlagState.all().firstOrNull(XdFeatureFlagState::propertyName eq propertyName)
            if (subject == null) {
                subject = new { this.propertyName = propertyName }
            } else {
                // Clearing before addAll makes save replace the set rather than merge it, so any
                // group missing from permittedGroups is dropped from the link.
                subject.groups.clear()
            }
            subject.groups.addAll(permittedGroups)
        }

        /**
         * With no stored record and the default false, GlobalFlagValue.get(false) is returned. A
         * record whose group list is empty still yields a per-group value, not this fallback.
         */
        fun getValue(propertyName: String, enableByDefault: Boolean = false): FeatureFlagValue = XdFeatureFlagState.all()
            .firstOrNull(XdFeatureFlagState::propertyName eq propertyName)?.let { PerGroupFlagValue.get(it.groups.asIterable()) }
            ?: GlobalFlagValue.get(enableByDefault)
    }

    var propertyName by xdRequiredStringProp(unique = true)
    val groups by xdLink0_N(XdUserGroup)
}
