/*
 * Detects resource conflicts by a two-part key. The service half comes from the parent collector
 * and the other half from the resource's own key, so two resources match only when their services
 * match too. Lookup, property naming and default resolution all hand their service half to the
 * parent.
 */
package jetbrains.jetpass.hub2hub.conflicts.collectors

import jetbrains.jetpass.hub2hub.conflicts.CompositeKey
import jetbrains.jetpass.hub2hub.conflicts.resolution.AbstractConflictResolution
import jetbrains.jetpass.hub2hub.executors.ExecutorsContainer
import jetbrains.jetpass.userManagement.persistence.dnq.XdResource
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import kotlinx.dnq.query.and
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.util.getDBName

class ResourcesCollector(container: ExecutorsContainer, private val parent: Collector<String, XdService>) : Collector<CompositeKey, XdResource>(container) {

    override fun all(): XdQuery<XdResource> = XdResource.all()


    /**
     * If the parent gives no key for the resource's service, the resource gets no key at all.
     */
    override fun getValue(entity: XdResource): CompositeKey? {
        val parentResult = parent.getValue(entity.service)
        return if (parentResult != null) CompositeKey(parentResult, entity.key) else null
    }


    override fun findFirst(key: CompositeKey): XdResource? {
        val service = parent.findFirst(key.parentKey)
        return all().firstOrNull(
                (XdResource::service eq service) and
                (XdResource::key eq key.childKey)
        )
    }


    override val propertyName: String get() = "service.${parent.propertyName}:${XdResource::key.getDBName()}"


    /**
     * A resource clash is resolved the way a clash between their services would be, and the remote
     * resource's service is read inside executors.remote.
     */
    override fun getDefaultResolution(local: XdResource, remote: XdResource): AbstractConflictResolution =
            parent.getDefaultResolution(local.service, executors.remote { remote.service })
}
