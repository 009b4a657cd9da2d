package jetbrains.jetpass.hub2hub.conflicts

import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.entitystore.PersistentStoreTransaction
import jetbrains.jetpass.hub2hub.Property
import jetbrains.jetpass.hub2hub.ResolutionType
import jetbrains.jetpass.hub2hub.conflicts.resolution.AbstractConflictResolution
import jetbrains.teamsys.dnq.runtime.util.DnqUtils

class EntityConflict(val localId: EntityId, val remoteId: EntityId) {
    private val conflictingProps = LinkedHashSet<Property>()
    private val additionalProps = LinkedHashSet<Property>()

    val children = LinkedHashSet<EntityConflict>()
    var resolution: AbstractConflictResolution? = null

    val type: String = (DnqUtils.getCurrentPersistentSession() as PersistentStoreTransaction).let {
        it.store.getEntityType(it, localId.typeId)
    }

    fun addConflictingProperty(conflict: Property): EntityConflict {
        conflictingProps += conflict
        if (conflict in additionalProps) {
            additionalProps -= conflict
        }
        return this
    }

    fun addProperty(additional: Property): EntityConflict {
        if (additional !in conflictingProps) {
            additionalProps += additional
        }
        return this
    }

    fun hasResolution(): Boolean {
        return resolution != null && resolution?.type != ResolutionType.ASK
    }

    fun getConflictProps(): List<Property> = conflictingProps.toList()

    fun getAdditionalProps(): List<Property> = additionalProps.toList()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as EntityConflict
        if (localId != other.localId) return false
        if (remoteId != other.remoteId) return false
        return true
    }

    override fun hashCode(): Int {
        var result = localId.hashCode()
        result = 31 * result + remoteId.hashCode()
        return result
    }


    override fun toString(): String = buildString {
        appendln("[$type]")
        appendln("remote: $remoteId, local: $localId, ${resolution ?: "(no resolution)"}")
        if (getConflictProps().isNotEmpty()) {
            appendln("property conflicts:")
            for (prop in getConflictProps()) {
                appendln("\t${prop.name} [${prop.value}]")
            }
        }
        if (children.isNotEmpty()) {
            appendln("child conflicts:")
            for (child in children) {
                appendln(child.toString().prependIndent("\t"))
            }
        }
    }
}
