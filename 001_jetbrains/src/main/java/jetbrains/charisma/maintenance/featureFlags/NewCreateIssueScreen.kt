/*
 * Spring-registered per-group flag for the new create-issue screen. It is not internal, so
 * FeatureFlagsResource always lists it, and it can be switched off.
 */
package jetbrains.charisma.maintenance.featureFlags

import jetbrains.charisma.maintenance.featureFlags.base.PerGroupFeatureFlag
import org.springframework.stereotype.Component

@Component("newCreateIssueScreenFeatureFlag")
open class NewCreateIssueScreen : PerGroupFeatureFlag(
    "jetbrains.youtrack.feature.newCreateIssue",
    "New Create issue screen",
    false
) {
    override fun isInternal() = false

    override fun canBeSwitchedOff() = true
}
