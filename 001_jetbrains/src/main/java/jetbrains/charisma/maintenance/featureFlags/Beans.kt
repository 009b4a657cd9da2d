/*
 * Exposes the feature flag provider bean, looked up by name from the service locator on each read.
 */
package jetbrains.charisma.maintenance.featureFlags

import jetbrains.charisma.maintenance.featureFlags.base.FeatureFlagProvider
import jetbrains.springframework.configuration.runtime.ServiceLocator

val featureFlagProvider: FeatureFlagProvider get() = ServiceLocator.getBean("featureFlagProvider") as FeatureFlagProvider
