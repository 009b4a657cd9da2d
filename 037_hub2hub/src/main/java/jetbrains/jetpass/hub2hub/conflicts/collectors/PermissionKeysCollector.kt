/*
 * Keys permissions by a composite of their service's key, which comes from the parent collector,
 * and the permission's own key. Lookup resolves the service through the parent first, and the
 * default resolution for conflicting permissions is the one the parent chooses for their services.
 */
package jetbrains.jetpass.hub2hub.conflicts.collectors

import jetbrains.jetpass.hub2hub.conflicts.CompositeKey
import jetbrains.jetpass.hub2hub.conflicts.resolution.AbstractConflictResolution
import jetbrains.jetpass.hub2hub.executors.ExecutorsContainer
import jetbrains.jetpass.userManagement.persistence.dnq.XdPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.and
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull

class PermissionKeysCollector(
    container: ExecutorsContainer,
    private val parent: Collector<String, XdService>
) : Collector<CompositeKey, XdPermission>(container) {
    override fun all(): XdQuery<XdPermission> = XdPermission.all()

    override fun getValue(entity: XdPermission): CompositeKey? {
        // Null when the permission has no service or the parent gives no key for it, so such
        // permissions get no composite key.
        return entity.service?.let { parent.getValue(it) }?.let { parentKey -> CompositeKey(parentKey, entity.key) }
    }

    override fun findFirst(key: CompositeKey): XdPermission? {
        // If the parent finds no service, the query compares service with null.
        val service = parent.findFirst(key.parentKey)
        return all().firstOrNull((XdPermission::service eq service) and (XdPermission::key eq key.childKey))
    }

    override val propertyName: String get() = "service.${parent.propertyName}:key"

    override fun getDefaultResolution(
        local: XdPermission,
        remote: XdPermission
    ): AbstractConflictResolution {
        // The remote service is read inside executors.remote; a permission without a service
        // throws here.
        return parent.getDefaultResolution(local.service!!, executors.remote { remote.service!! })
    }
}
