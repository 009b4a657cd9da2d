package jetbrains.jetpass.hub2hub.conflicts

import jetbrains.exodus.entitystore.EntityId
import jetbrains.jetpass.hub2hub.executors.ExecutorsContainer

/**
 * The conflicts found between an imported database and the service's own, by the id of the
 * imported (remote) entity: each remote entity clashes with at most one local entity.
 */
class ConflictReport(val executors: ExecutorsContainer,
                     private val conflictMap: MutableMap<EntityId, EntityConflict> = LinkedHashMap()) {

    /** All conflicts, nested ones included. */
    val conflicts: Collection<EntityConflict> get() = conflictMap.values

    /** The conflict of the remote entity, or null if it clashes with nothing. */
    fun getConflict(remoteId: EntityId): EntityConflict? = conflictMap[remoteId]

    /**
     * The conflict of the remote entity; a new one with the local entity if there is none yet.
     * A remote entity already in conflict with another local entity keeps that conflict.
     */
    fun getOrAddConflict(remoteId: EntityId, localId: EntityId): EntityConflict =
            conflictMap.getOrPut(remoteId) { EntityConflict(localId, remoteId) }

    /** Whether every conflict has a resolution other than ASK. */
    fun areAllResolved(): Boolean = conflictMap.values.all { it.hasResolution() }

    override fun toString(): String = conflictMap.values.joinToString("\n")
}
