/*
 * Looks up the flag bean by its component name on every read and casts it to FeatureFlag.
 */
@file:JvmName("ShowUnpinnedInReportsFeatureFlagKt")

package jetbrains.youtrack.search.service

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.features.FeatureFlag

val showUnpinnedInReportsFeatureFlag
    get() = ServiceLocator.getBean("showUnpinnedInReportsFeatureFlag") as FeatureFlag;
