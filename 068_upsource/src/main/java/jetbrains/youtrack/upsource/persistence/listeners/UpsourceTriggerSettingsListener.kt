/*
 * Reschedules the Upsource service-discovery and new-change watch jobs when the cron expression in
 * the trigger settings really changes. updatedSync compares the old and current snapshots
 * synchronously. A real change is written to both the security log and the ordinary log before
 * both jobs are rescheduled.
 */
package jetbrains.youtrack.upsource.persistence.listeners

import jetbrains.charisma.main.LocalScoped
import jetbrains.youtrack.core.KSecurityLogging
import jetbrains.youtrack.persistent.listeners.LocalXdListener
import jetbrains.youtrack.upsource.persistence.XdUpsourceTriggerSettings
import jetbrains.youtrack.upsource.scheduling.UpsourceDiscoverServicesScheduling
import jetbrains.youtrack.upsource.scheduling.UpsourceWatchNewChangesScheduling

import kotlinx.dnq.util.hasChanges

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@LocalScoped
@Component
class UpsourceTriggerSettingsListener : LocalXdListener<XdUpsourceTriggerSettings>() {

    companion object : KSecurityLogging()

    @Autowired
    lateinit var upsourceDiscoverServicesScheduling: UpsourceDiscoverServicesScheduling

    @Autowired
    lateinit var upsourceWatchNewChangesScheduling: UpsourceWatchNewChangesScheduling

    override fun updatedSync(old: XdUpsourceTriggerSettings, current: XdUpsourceTriggerSettings) {
        // Updates that only touched other fields stop here.
        if (old.hasChanges(XdUpsourceTriggerSettings::cronExpression)) {
            val oldValue = old.cronExpression
            val newValue = current.cronExpression
            // Trimming ignores whitespace-only edits, such as "0 0 * * *" becoming " 0 0 * * * ".
            // Both values are non-null asserted, so a null cron expression throws here.
            if (oldValue!!.trim() != newValue!!.trim()) {
                securityLogger.info { "Periodic scan of new SCM changes on Upsource server is scheduled to $newValue" }
                logger.info { "Periodic scan of new SCM changes on Upsource server is scheduled to $newValue" }
                upsourceDiscoverServicesScheduling.reschedule()
                upsourceWatchNewChangesScheduling.reschedule()
            }
        }
    }

}
