/*
 * Calls applicationMetaDataAux.clearExpirationMessages once a minute as a local cron job. In test
 * mode the job is still scheduled but does nothing, because the check is made in execute rather
 * than in shouldSchedule.
 */
package jetbrains.charisma.persistent.scheduling

import jetbrains.charisma.main.ConfigurationUtil
import jetbrains.charisma.main.LocalScoped
import jetbrains.charisma.persistent.applicationMetaDataAux
import jetbrains.charisma.scheduling.LocalCronScheduling
import org.springframework.stereotype.Service

@Service
@LocalScoped
class ExpirationCheckCacheScheduling() : LocalCronScheduling() {

    override val cron: String = "0 * * * * ?" // every minute

    override fun execute() {
        if (!ConfigurationUtil.isTestMode()) {
            applicationMetaDataAux.clearExpirationMessages()
        }
    }
}
