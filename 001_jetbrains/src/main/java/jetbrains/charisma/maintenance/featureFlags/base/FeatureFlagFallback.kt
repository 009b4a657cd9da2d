package jetbrains.charisma.maintenance.featureFlags.base

import jetbrains.youtrack.api.features.FeatureFlag
import jetbrains.youtrack.api.features.FeatureFlagValue

/**
 * An optional source of feature flag values that takes precedence over the stored ones: a flag it
 * gives a value for has that value; for the others (null) the stored value holds.
 */
interface FeatureFlagFallback {
    fun getValue(flag: FeatureFlag): FeatureFlagValue?
}
