/*
 * Extends User with a read-only featureFlags value: the enabled flags from featureFlagProvider,
 * each wrapped in FeatureFlag and exposed through IterableValueResourceFactory.
 */
package jetbrains.charisma.persistent.security

import jetbrains.charisma.maintenance.featureFlags.FeatureFlag
import jetbrains.charisma.maintenance.featureFlags.featureFlagProvider
import jetbrains.charisma.persistence.user.User
import jetbrains.gap.resource.components.impl.delegate.IterableValueResourceFactory
import jetbrains.gap.resource.metadata.readOnlyDelegate

open class Me : User() {
    val featureFlags : Iterable<FeatureFlag> by readOnlyDelegate {
        featureFlagProvider.flags.filter { it.isEnabled }.map { FeatureFlag(it) }
    }.resource(IterableValueResourceFactory())
}
