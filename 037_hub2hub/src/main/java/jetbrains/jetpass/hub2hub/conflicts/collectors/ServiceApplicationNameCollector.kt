/*
 * Detects service conflicts by application name, but only for two names. Every other service still
 * gets a key from getValue, yet findFirst returns null for it. A clash that is found is always
 * skipped.
 */
package jetbrains.jetpass.hub2hub.conflicts.collectors

import jetbrains.jetpass.hub2hub.conflicts.resolution.AbstractConflictResolution
import jetbrains.jetpass.hub2hub.conflicts.resolution.SkipConflictResolution
import jetbrains.jetpass.hub2hub.executors.ExecutorsContainer
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.util.getDBName

class ServiceApplicationNameCollector(container: ExecutorsContainer) : Collector<String, XdService>(container) {

    override fun all(): XdQuery<XdService> = XdService.all()


    override fun getValue(entity: XdService): String? = entity.applicationName

    override fun findFirst(key: String): XdService? {
        // Only Dashboard and Project Wizard services are looked up for conflicts.
        return if ("Dashboard" == key || "Project Wizard" == key)
            all().firstOrNull(XdService::applicationName eq key)
        else null
    }


    override val propertyName: String get() = XdService::applicationName.getDBName()


    /**
     * Unlike ServiceBaseCollector, this skips every clash, whether or not the local service is a
     * root service.
     */
    override fun getDefaultResolution(local: XdService, remote: XdService): AbstractConflictResolution =
            SkipConflictResolution(executors, remote.entityId, local.entityId)
}
