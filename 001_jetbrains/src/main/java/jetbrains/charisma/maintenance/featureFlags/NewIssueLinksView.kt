/*
 * Spring-registered per-group flag for the new issue links view. It is internal, so it is listed
 * only when dangerous features are enabled, and it can be switched off.
 */
package jetbrains.charisma.maintenance.featureFlags

import jetbrains.charisma.maintenance.featureFlags.base.PerGroupFeatureFlag
import org.springframework.stereotype.Component

@Component("newIssueLinksFeatureFlag")
open class NewIssueLinksView : PerGroupFeatureFlag(
    "jetbrains.youtrack.feature.newIssueLinks",
    "New issue links presentation on issue screen",
    false
) {
    override fun isInternal() = true

    override fun canBeSwitchedOff() = true
}
