package jetbrains.jetpass.hub2hub.dnq

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.entitystore.PersistentEntityId
import jetbrains.jetpass.hub2hub.executors.JobExecutor
import jetbrains.jetpass.hub2hub.getCommonProperties
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import kotlinx.dnq.XdModel
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.wrapper
import kotlinx.dnq.xdChild0_1
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdRequiredStringProp

/**
 * A stored conflict of an import: the imported ([remote]) entity clashes with the [local] one of
 * the type [entityType]. It keeps the properties they clash on ([conflictProps]), others that
 * describe the local entity ([additionalProps]), the conflicts of the entities it holds
 * ([children]) and how it is resolved.
 */
class XdEntityConflict(entity: Entity) : XdUUIDObject(entity) {
    private var localIdString: String by xdRequiredStringProp(dbName = "localId")
    private var remoteIdString: String by xdRequiredStringProp(dbName = "remoteId")

    /** The entity type of the local entity. */
    var entityType: String by xdRequiredStringProp()

    var local: EntityId
        get() = PersistentEntityId.toEntityId(localIdString)
        set(value) {
            localIdString = value.toString()
        }

    var remote: EntityId
        get() = PersistentEntityId.toEntityId(remoteIdString)
        set(value) {
            remoteIdString = value.toString()
        }

    var report: XdConflictReport by xdLink1(XdConflictReport::conflicts)

    val conflictProps: XdMutableQuery<XdConflictProperty> by xdLink0_N(XdConflictProperty, dbPropertyName = "conflictProps")

    val additionalProps: XdMutableQuery<XdConflictProperty> by xdLink0_N(XdConflictProperty, dbPropertyName = "additionalProps")

    val children: XdMutableQuery<XdEntityConflict> by xdLink0_N(XdEntityConflict::parent)

    var parent: XdEntityConflict? by xdLink0_1(XdEntityConflict::children)

    var resolution: XdConflictResolution? by xdChild0_1(XdConflictResolution::conflict)

    /** How the imported entity looks, read from the imported database. */
    val remoteEntityInfo: Info get() = getInfo(remote, report.migration.remoteJobExecutor)

    /** How the local entity looks. */
    val localEntityInfo: Info get() = getInfo(local, report.migration.localJobExecutor)

    companion object : XdUUIDObjectNaturalEntityType<XdEntityConflict>("JPEntityConflict") {
        fun new(localId: EntityId, remoteId: EntityId): XdEntityConflict = new {
            local = localId
            remote = remoteId
            entityType = DnqUtils.getCurrentTransientSession().getEntity(localId).type
        }

        /**
         * How the entity with the id looks in the store of the executor: its common properties,
         * and a user's email and jabber.
         */
        fun getInfo(id: EntityId, executor: JobExecutor): Info = executor.execute {
            val entity = DnqUtils.getCurrentTransientSession().getEntity(id)
            val properties = entity.getCommonProperties().toMutableList()
            if (XdModel[entity.type] != null) {
                val user = entity.wrapper as? XdUser
                user?.profile?.email?.email?.let { properties.add(jetbrains.jetpass.hub2hub.Property(Info.EMAIL, it)) }
                user?.profile?.jabber?.jabber?.let { properties.add(jetbrains.jetpass.hub2hub.Property(Info.JABBER, it)) }
            }
            Info.fromProperties(properties).apply { this.id = id.toString() }
        }
    }
}
