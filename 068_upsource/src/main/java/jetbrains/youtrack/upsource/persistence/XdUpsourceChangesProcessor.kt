/*
 * Persists an Upsource change processor as an entity built on the generic VCS change processor. It
 * adds an orphan flag and string fields for a hash, the hub resource key and id, and the project
 * name. The companion object links the entity type to UpsourceChangesProcessorImpl.
 */
package jetbrains.youtrack.upsource.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.upsource.changes.UpsourceChangesProcessorImpl

import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdStringProp

open class XdUpsourceChangesProcessor(entity: Entity) : XdVcsChangeProcessor(entity) {
    companion object : XdLegacyEntityType<UpsourceChangesProcessorImpl, XdUpsourceChangesProcessor>()

    var orphan by xdBooleanProp()
    var hash by xdStringProp()
    var upsourceHubResourceKey by xdStringProp()
    var upsourceHubResourceId by xdStringProp()
    var upsourceProjectName by xdStringProp()

    // Called once when a new entity is created
    override fun constructor() {
        /**
         * New processors start enabled; loaded entities keep whatever value they have stored.
         */
        this.isEnabled = true
    }
}
