/*
 * Checks for a new release on standalone installations only: it is never scheduled when hosted,
 * and each run calls checkForUpdate only when the checker says a check is required.
 */
package jetbrains.youtrack.maintenance.scheduling

import jetbrains.charisma.main.ConfigurationUtil
import jetbrains.charisma.main.LocalScoped
import jetbrains.charisma.scheduling.LocalCronScheduling
import jetbrains.youtrack.api.misc.UpdateChecker

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service
@LocalScoped
class CheckForUpdateScheduling : LocalCronScheduling() {

    @Autowired
    private lateinit var updateChecker: UpdateChecker

    /**
     * In six-field Quartz-style syntax this fires at 23:03:00 on days 1, 6, 11, 16, 21, 26 and 31
     * of every month.
     */
    override val cron = "0 3 23 1/5 * ?"

    override fun shouldSchedule() = !ConfigurationUtil.isYoutrackHosted()

    override fun execute() {
        if (updateChecker.isUpdateCheckRequired()) {
            updateChecker.checkForUpdate()
        }
    }
}
