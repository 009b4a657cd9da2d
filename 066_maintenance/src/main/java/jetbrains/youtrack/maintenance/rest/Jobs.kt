/*
 * Holds a snapshot of background job queue sizes for the admin telemetry report. Each count is
 * read once, when the object is constructed, so current values need a fresh instance.
 * Telemetry.jobs creates a new one on every read. Reading requires ADMIN_READ_APP.
 */
package jetbrains.youtrack.maintenance.rest

import jetbrains.charisma.main.notificationJobProcessor
import jetbrains.charisma.main.notifyingAnalyzerJobProcessor
import jetbrains.charisma.main.ringTelemetry
import jetbrains.charisma.persistence.customfields.userActionJobContainer
import jetbrains.charisma.persistence.customfields.userActionJobProcessor
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.gap.resource.Secured
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.util.SingletonEntity

open class Jobs(): SingletonEntity(), Secured {

    /**
     * Each processor count sums pending and pending timed jobs through getJobs. For example, 3
     * queued plus 2 scheduled gives 5.
     */
    val notifyingAnalyzerJobsCount : Int = notifyingAnalyzerJobProcessor.getJobs()

    val notifyingSenderJobsCount : Int = notificationJobProcessor.getJobs()

    val userActionJobsCount : Int = userActionJobProcessor.getJobs()

    val currentActionJobName : String? = userActionJobContainer.currentJobName

    val pendingRingEventsCount : Int = ringTelemetry.pendingRingEventsCount

    override fun canAccess() = loggedInUser.hasPermission(Permission.ADMIN_READ_APP)

}
