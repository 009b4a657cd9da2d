/*
 * Keys license settings by the uuid of the service they belong to, so settings on the two sides
 * are matched through their service rather than through their own fields. When two settings
 * conflict, the default resolution is a merge of the remote entity into the local one.
 */
package jetbrains.jetpass.hub2hub.conflicts.collectors

import jetbrains.jetpass.hub2hub.conflicts.resolution.AbstractConflictResolution
import jetbrains.jetpass.hub2hub.conflicts.resolution.MergeConflictResolution
import jetbrains.jetpass.hub2hub.executors.ExecutorsContainer
import jetbrains.jetpass.userManagement.persistence.dnq.XdLicenseSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.matches
import kotlinx.dnq.query.query

class LicenseSettingsCollector(container: ExecutorsContainer) : Collector<String, XdLicenseSettings>(container) {
    override fun all(): XdQuery<XdLicenseSettings> = XdLicenseSettings.all()

    override fun getValue(entity: XdLicenseSettings): String? = entity.service.uuid

    /**
     * Filters on a nested condition over the linked service, so a uuid that no service carries
     * gives null.
     */
    override fun findFirst(key: String): XdLicenseSettings? = all().query(
        XdLicenseSettings::service matches (XdService::uuid eq key)
    ).firstOrNull()

    override val propertyName = "service"

    override fun getDefaultResolution(local: XdLicenseSettings, remote: XdLicenseSettings): AbstractConflictResolution {
        return MergeConflictResolution(
            executors,
            remote.entityId,
            local.entityId
        )
    }
}
