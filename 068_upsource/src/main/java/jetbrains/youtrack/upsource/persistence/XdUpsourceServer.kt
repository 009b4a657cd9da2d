/*
 * Persists an Upsource server as a VCS server entity that adds a required serviceId string, so the
 * entity store will not save a server without it. New servers start enabled.
 */
package jetbrains.youtrack.upsource.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.integration.persistence.XdVcsServer
import jetbrains.youtrack.upsource.changes.UpsourceServerImpl

import kotlinx.dnq.xdRequiredStringProp

class XdUpsourceServer(entity: Entity) : XdVcsServer(entity) {
    companion object : XdLegacyEntityType<UpsourceServerImpl, XdUpsourceServer>()

    var serviceId by xdRequiredStringProp()

    // Called once when a new entity is created
    override fun constructor() {
        this.isEnabled = true
    }
}
