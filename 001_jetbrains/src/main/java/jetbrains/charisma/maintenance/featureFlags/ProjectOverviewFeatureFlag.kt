/*
 * Spring-registered per-group flag for the project overview. It is internal, so it is listed only
 * with dangerous features enabled, and it can be switched off.
 */
package jetbrains.charisma.maintenance.featureFlags

import jetbrains.charisma.maintenance.featureFlags.base.PerGroupFeatureFlag
import org.springframework.stereotype.Component

@Component("projectOverviewFeatureFlag")
open class ProjectOverviewFeatureFlag : PerGroupFeatureFlag(
    "jetbrains.youtrack.feature.projectOverview",
    "Project overview",
    false
) {
    override fun isInternal() = true

    override fun canBeSwitchedOff() = true
}
