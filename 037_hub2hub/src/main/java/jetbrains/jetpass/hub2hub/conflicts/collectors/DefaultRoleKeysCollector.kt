/*
 * Keys default roles by their service's key from the parent collector plus the role's own key, and
 * hands the choice of default resolution to the parent collector.
 */
package jetbrains.jetpass.hub2hub.conflicts.collectors

import jetbrains.jetpass.hub2hub.conflicts.CompositeKey
import jetbrains.jetpass.hub2hub.conflicts.resolution.AbstractConflictResolution
import jetbrains.jetpass.hub2hub.executors.ExecutorsContainer
import jetbrains.jetpass.userManagement.persistence.dnq.XdDefaultRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.and
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull

class DefaultRoleKeysCollector(container: ExecutorsContainer, private val parent: Collector<String, XdService>)
    : Collector<CompositeKey, XdDefaultRole>(container) {
    override fun all(): XdQuery<XdDefaultRole> = XdDefaultRole.all()
    override fun getValue(entity: XdDefaultRole): CompositeKey? {
        // A service the parent cannot key makes the role unkeyed, so collect drops it.
        val serviceId = parent.getValue(entity.service)
        return if (serviceId == null) {
            null
        } else {
            CompositeKey(
                parentKey = serviceId,
                childKey = entity.key
            )
        }
    }

    /**
     * Finds the local service through the parent's key first, then the role with that service and
     * the same child key.
     */
    override fun findFirst(key: CompositeKey): XdDefaultRole? {
        val service = parent.findFirst(key.parentKey)

        return all().firstOrNull(
            (XdDefaultRole::service eq service) and (XdDefaultRole::key eq key.childKey))
    }

    /**
     * If the parent's propertyName were "name", this gives "service.name:key".
     */
    override val propertyName: String get() = "service.${parent.propertyName}:key"
    override fun getDefaultResolution(local: XdDefaultRole, remote: XdDefaultRole): AbstractConflictResolution =
        parent.getDefaultResolution(local.service, executors.remote { remote.service })
}
