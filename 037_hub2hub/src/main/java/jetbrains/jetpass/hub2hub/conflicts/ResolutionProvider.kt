package jetbrains.jetpass.hub2hub.conflicts

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.jetpass.hub2hub.conflicts.resolution.AbstractConflictResolution
import jetbrains.jetpass.hub2hub.conflicts.resolution.CreateConflictResolution
import jetbrains.jetpass.hub2hub.conflicts.resolution.SkipConflictResolution
import jetbrains.jetpass.hub2hub.executors.ExecutorsContainer
import kotlinx.dnq.XdEntity
import mu.KLogging

/**
 * Tells which local entity stands for each imported (remote) entity while the databases are
 * merged: the one its conflict's resolution gives, or a copy made here when it clashes with
 * nothing. Each remote entity is resolved once; later requests get the same local entity.
 */
class ResolutionProvider(private val report: ConflictReport, private val executors: ExecutorsContainer) {
    private val resolved = LinkedHashMap<EntityId, XdEntity>()

    /** The local entities that skipped remote entities were resolved to (kept as they are). */
    val skippedLocals: Set<EntityId>
        get() = report.conflicts.mapNotNullTo(LinkedHashSet()) { conflict ->
            conflict.localId.takeIf { conflict.resolution is SkipConflictResolution }
        }

    /** The local entity of the remote one, resolving it if it is not yet. */
    fun resolve(remote: Entity): XdEntity {
        resolved[remote.id]?.let { return it }
        val resolution = resolutionOf(remote.id)
        logger.debug { "Resolving ${remote.id} with $resolution" }
        return resolution.resolve(this, remote).also { resolved[remote.id] = it }
    }

    /** Records the local entity the remote one is resolved to. */
    fun resolve(remoteId: EntityId, local: XdEntity) {
        resolved[remoteId] = local
    }

    /** Whether the remote entity is resolved already. */
    fun isResolved(remoteId: EntityId): Boolean = remoteId in resolved

    private fun resolutionOf(remoteId: EntityId): AbstractConflictResolution {
        val conflict = report.getConflict(remoteId) ?: return CreateConflictResolution(executors, null)
        if (!conflict.hasResolution()) {
            throw IllegalStateException("The conflict of $remoteId is not resolved: $conflict")
        }
        return conflict.resolution!!
    }

    override fun toString(): String = "ResolutionProvider(${resolved.size} resolved)"

    companion object : KLogging()
}
