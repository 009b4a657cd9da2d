/*
 * When the application reaches SECURITY_INITIALIZED, reads restSettings inside a transaction on
 * the transient store.
 */
package jetbrains.charisma.persistent.globalSettings

import jetbrains.exodus.database.transactional
import jetbrains.charisma.main.SingleElementApplicationStateListener
import jetbrains.charisma.persistent.restSettings
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.application.ApplicationState
import org.springframework.stereotype.Service

@Service
class RestInitializer : SingleElementApplicationStateListener(ApplicationState.SECURITY_INITIALIZED) {

    override fun changed() {
        // Only the access to restSettings matters here; the hash value is discarded.
        DnqUtils.getTransientStore().transactional { restSettings.hashCode() }
    }


}
