/*
 * Declares a Spring bean, looked up by its component name, that is a per-group feature flag for
 * building reports over all visible tags.
 */
package jetbrains.youtrack.search.service

import jetbrains.charisma.maintenance.featureFlags.base.PerGroupFeatureFlag

import org.springframework.stereotype.Component

@Component("showUnpinnedInReportsFeatureFlag")
class ShowUnpinnedInReportsFeatureFlag : PerGroupFeatureFlag(
        "jetbrains.youtrack.feature.unpinnedInReports",
        "Build reports for all visible tags",
        true) {
    override fun isInternal(): Boolean = false

    /**
     * Returning true lets the flag be turned off.
     */
    override fun canBeSwitchedOff(): Boolean = true
}
