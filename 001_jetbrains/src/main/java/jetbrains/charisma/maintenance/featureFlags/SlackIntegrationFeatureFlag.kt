/*
 * Global flag for Slack integration facilities. It is internal, so it is hidden unless the
 * dangerous-features property is set. Its canBeSwitchedOff returns false, unlike every other flag
 * in these files.
 */
package jetbrains.charisma.maintenance.featureFlags

import jetbrains.charisma.maintenance.featureFlags.base.GlobalAbstractFeatureFlag
import org.springframework.stereotype.Service

@Service("slackIntegrationFeatureFlag")
class SlackIntegrationFeatureFlag : GlobalAbstractFeatureFlag("jetbrains.youtrack.feature.slackIntegration", false) {
    override fun isInternal() = true

    override fun canBeSwitchedOff() = false

    override fun getDisplayedName(): String {
        return "Slack integration"
    }

    override fun getDescription(): String {
        return "Enables facilities for slack integration"
    }
}
