/*
 * Hourly local cron job that reads the licensed disk space from CharismaLicenseChecker and calls
 * DiskSpaceManagement.invalidate unless that value equals Int.MAX_VALUE. In test mode the whole
 * check is skipped, although the job is still scheduled.
 */
package jetbrains.charisma.persistent.scheduling

import jetbrains.charisma.main.CharismaLicenseChecker
import jetbrains.charisma.main.CharismaLicenseCheckerContainer
import jetbrains.charisma.main.ConfigurationUtil
import jetbrains.charisma.main.LocalScoped
import jetbrains.charisma.persistent.DiskSpaceManagement
import jetbrains.charisma.scheduling.LocalCronScheduling
import jetbrains.springframework.configuration.runtime.ServiceLocator
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service
@LocalScoped
class InvalidateStorageScheduling : LocalCronScheduling() {
    private
    /**
     * The bean is looked up from ServiceLocator on every access rather than injected, so each run
     * uses whatever bean is registered at that time.
     */
    val charismaLicenseChecker: CharismaLicenseCheckerContainer get() = ServiceLocator.getBean("charismaLicenseChecker") as CharismaLicenseCheckerContainer

    @Autowired
    private lateinit var diskSpaceManagement: DiskSpaceManagement

    override val cron: String = "0 0 * * * ?" // every hour

    override fun execute() {
        if (!ConfigurationUtil.isTestMode()) {
            // The read holds the container bean's monitor, so it is serialized with any other code
            // that synchronizes on the same bean.
            val diskSpace = synchronized(charismaLicenseChecker) {
                CharismaLicenseChecker.getDiskSpace()
            }

            if (diskSpace != Int.MAX_VALUE) {
                diskSpaceManagement.invalidate()
            }
        }
    }
}
