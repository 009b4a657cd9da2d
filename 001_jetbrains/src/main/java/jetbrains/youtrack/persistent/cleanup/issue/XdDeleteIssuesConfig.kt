/*
 * Persistent singleton that holds the cleanup job's two settings, both in milliseconds: how long a
 * deleted issue is kept, and how long one cleanup run may last.
 */
package jetbrains.youtrack.persistent.cleanup.issue

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.xdRequiredLongProp
import kotlinx.dnq.singleton.XdSingletonEntityType
import java.util.concurrent.TimeUnit

class XdDeleteIssuesConfig(entity: Entity) : XdEntity(entity) {
    companion object : XdSingletonEntityType<XdDeleteIssuesConfig>("DeleteIssuesConfig", LegacyStoreContainer) {

        override fun initSingleton(singletonInstance: XdDeleteIssuesConfig) {
            // Default values: 15 days is 1,296,000,000 ms and 10 seconds is 10,000 ms.
            singletonInstance.retentionMillis = TimeUnit.DAYS.toMillis(15)
            singletonInstance.deletionTimeout = TimeUnit.SECONDS.toMillis(10)
        }
    }

    var retentionMillis by xdRequiredLongProp()

    var deletionTimeout by xdRequiredLongProp()
}
