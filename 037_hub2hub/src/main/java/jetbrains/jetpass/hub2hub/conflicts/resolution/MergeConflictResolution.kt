package jetbrains.jetpass.hub2hub.conflicts.resolution

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.jetpass.hub2hub.ResolutionType
import jetbrains.jetpass.hub2hub.conflicts.ResolutionProvider
import jetbrains.jetpass.hub2hub.executors.ExecutorsContainer
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import kotlinx.dnq.XdEntity
import kotlinx.dnq.wrapper

/**
 * The imported entity ([remoteId]) is merged into the local one ([localId]): the local entity
 * stands for it, keeps its own properties and gets the imported entity's links as well
 * ([CopyLinksConflictResolution]).
 */
class MergeConflictResolution(
    executors: ExecutorsContainer,
    val remoteId: EntityId,
    val localId: EntityId,
    isDefault: Boolean = true
) : CopyLinksConflictResolution(executors, ResolutionType.MERGE, isDefault) {

    override fun resolve(resolutionProvider: ResolutionProvider, remote: Entity): XdEntity {
        val local = executors.local { DnqUtils.getCurrentTransientSession().getEntity(localId) }
        val resolved = executors.local { local.wrapper }
        // Stored before the links are copied, so a link leading back to the remote entity is
        // resolved to the local one.
        resolutionProvider.resolve(remote.id, resolved)
        executors.local { copyLinks(resolutionProvider, local, remote) }
        return resolved
    }
}
