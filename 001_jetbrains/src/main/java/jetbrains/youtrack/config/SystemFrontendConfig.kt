/*
 * Reports the maximum upload file size stored in application metadata as a read-only singleton
 * property.
 */
package jetbrains.youtrack.config

import jetbrains.exodus.entitystore.Entity
import jetbrains.charisma.persistent.applicationMetaData
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.xodus.lang.get
import jetbrains.youtrack.gaprest.util.SingletonEntity

class SystemFrontendConfig : SingletonEntity() {
    /**
     * Any stored value that is not a Long, null included, yields Int.MAX_VALUE, so the property
     * holds either a Long or an Int.
     */
    val maxUploadFileSize by readOnlyDelegate {
        (applicationMetaData as Entity)["maxUploadFileSize"].let { it as? Long ?: Int.MAX_VALUE }
    }
}
