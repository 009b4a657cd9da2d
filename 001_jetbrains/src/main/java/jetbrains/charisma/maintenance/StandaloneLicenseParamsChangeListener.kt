/*
 * Counts license-change statistics, but only for non-hosted installations that allow statistics
 * collection. handle compares the old and new license parameters. It increments per-instance
 * counters for a renewal with the same user count, a move from hosted, and a rise or fall in
 * users.
 */
package jetbrains.charisma.maintenance

import jetbrains.charisma.main.CharismaLicenseCheckerContainer
import jetbrains.charisma.main.ConfigurationUtil
import jetbrains.charisma.main.LicenseParamsChangeListener
import jetbrains.youtrack.api.statistics.StatisticsFeatureDescription
import jetbrains.youtrack.api.statistics.StatisticsService

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service
class StandaloneLicenseParamsChangeListener : LicenseParamsChangeListener {

    private val movedToStandalone = newFeature("movedToStandalone")
    private val increasedUsers = newFeature("increasedUsers")
    private val decreasedUsers = newFeature("decreasedUsers")
    private val newLicenseWithSameUsers = newFeature("newLicenseWithSameUsers")

    @Autowired
    lateinit private var service: StatisticsService

    override fun isActive(): Boolean {
        return !ConfigurationUtil.isYoutrackHosted() && service.isAllowedToCollectStat()
    }

    override fun handle(old: CharismaLicenseCheckerContainer.LicenseParamsShort, current: CharismaLicenseCheckerContainer.LicenseParamsShort) {
        // An old license with generation time 0 is skipped entirely.
        if (old.generationTime == 0L) return

        // Several counters can fire for one change: going from a hosted license with 10 users to
        // one with 20 counts both movedToStandalone and increasedUsers.
        if (old.generationTime < current.generationTime && !old.hosted && old.userCount == current.userCount) {
            service.incForInstance(newLicenseWithSameUsers)
        }

        if (old.hosted) {
            service.incForInstance(movedToStandalone)
        }

        if (old.userCount != current.userCount) {
            if (current.userCount > old.userCount) {
                service.incForInstance(increasedUsers)
            }
            else {
                service.incForInstance(decreasedUsers)
            }
        }
    }

    /**
     * All counters share the "license" feature group.
     */
    private fun newFeature(feature: String) = StatisticsFeatureDescription("license", feature)

}
