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
 * The imported entity ([remove]) is dropped: the local one ([keep]) stands for it, unchanged.
 * Links of other imported entities to it are made to the local entity.
 */
class SkipConflictResolution(
    val executors: ExecutorsContainer,
    val remove: EntityId,
    val keep: EntityId,
    isDefault: Boolean = true
) : AbstractConflictResolution(ResolutionType.SKIP, isDefault) {

    override fun resolve(resolutionProvider: ResolutionProvider, remote: Entity): XdEntity {
        val kept = executors.local {
            DnqUtils.getCurrentTransientSession().getEntity(keep).wrapper
        }
        resolutionProvider.resolve(remote.id, kept)
        return kept
    }
}
