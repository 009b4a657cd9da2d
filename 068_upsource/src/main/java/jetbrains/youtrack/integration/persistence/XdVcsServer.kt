package jetbrains.youtrack.integration.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.core.ssl.XdStorageEntry
import jetbrains.youtrack.integration.vcs.VcsServerImpl
import kotlinx.dnq.XdEntity
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdStringProp

/**
 * An integrated server (version control, code review or build server).
 */
abstract class XdVcsServer(entity: Entity) : XdEntity(entity) {
    companion object : XdLegacyEntityType<VcsServerImpl, XdVcsServer>()

    var url by xdStringProp()

    var isEnabled by xdBooleanProp(dbName = "enabled")

    /**
     * The client key presented to the server; cleared when the key is deleted.
     */
    var sslKey by xdLink0_1(XdStorageEntry, onTargetDelete = OnDeletePolicy.CLEAR)

    /**
     * Called once when a new entity is created, to set the values of a new server.
     */
    abstract fun constructor()

    /**
     * Processes the server's enabled changes processors now.
     */
    fun process() {
        DnqUtils.getPersistentClassInstance<VcsServerImpl>(entity, "VcsServer").process(entity)
    }
}
