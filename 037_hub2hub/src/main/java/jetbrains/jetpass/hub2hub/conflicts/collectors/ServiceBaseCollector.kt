/*
 * Shared base for service collectors. It searches all services and picks a default resolution by
 * the local service's type, and it defines no key or lookup of its own.
 */
package jetbrains.jetpass.hub2hub.conflicts.collectors

import jetbrains.jetpass.hub2hub.conflicts.resolution.AbstractConflictResolution
import jetbrains.jetpass.hub2hub.conflicts.resolution.SkipConflictResolution
import jetbrains.jetpass.hub2hub.executors.ExecutorsContainer
import jetbrains.jetpass.userManagement.persistence.dnq.XdRootService
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import kotlinx.dnq.query.XdQuery

abstract class ServiceBaseCollector(container: ExecutorsContainer) : Collector<String, XdService>(container) {

    override fun all(): XdQuery<XdService> = XdService.all()


    override fun getDefaultResolution(local: XdService, remote: XdService): AbstractConflictResolution =
            if (local is XdRootService) {
                // a conflict with the local root service is skipped
                SkipConflictResolution(executors, remote.entityId, local.entityId)
            } else {
                // Any local service that is not a root service gets Collector's default
                // resolution, even when the remote one is a root service.
                super.getDefaultResolution(local, remote)
            }
}
