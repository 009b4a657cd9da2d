/*
 * Converts conflict reports in both directions between the in-memory ConflictReport tree and
 * persistent Xd entities. Each direction walks the conflict tree recursively and threads a map
 * keyed by remote entity id through the walk. A conflict reached from several parents therefore
 * becomes one node that is shared as a child of each parent. Restoring rebuilds each resolution by
 * its type against the given executors. Persisting stores conflicting and additional properties
 * and always attaches a resolution entity.
 */
package jetbrains.jetpass.hub2hub.dnq

import jetbrains.exodus.entitystore.EntityId
import jetbrains.jetpass.hub2hub.Property
import jetbrains.jetpass.hub2hub.ResolutionType
import jetbrains.jetpass.hub2hub.conflicts.ConflictReport
import jetbrains.jetpass.hub2hub.conflicts.EntityConflict
import jetbrains.jetpass.hub2hub.conflicts.resolution.AbstractConflictResolution
import jetbrains.jetpass.hub2hub.conflicts.resolution.AskConflictResolution
import jetbrains.jetpass.hub2hub.conflicts.resolution.CreateConflictResolution
import jetbrains.jetpass.hub2hub.conflicts.resolution.MergeConflictResolution
import jetbrains.jetpass.hub2hub.conflicts.resolution.SkipConflictResolution
import jetbrains.jetpass.hub2hub.executors.ExecutorsContainer

import kotlinx.dnq.query.addAll
import kotlinx.dnq.query.asSequence

fun XdConflictReport.restore(executors: ExecutorsContainer): ConflictReport {
    // The fold passes one map through every stored conflict. The result holds every conflict
    // reached, including children, keyed by remote id.
    val conflictMap = conflicts.asSequence().fold(mutableMapOf<EntityId, EntityConflict>()) { acc, xd ->
        acc.restoreRecursive(xd, executors)
    }

    return ConflictReport(executors, conflictMap)
}

fun ConflictReport.persist(): XdConflictReport {
    val conflictMap = conflicts.fold(mutableMapOf<EntityId, XdEntityConflict>()) { acc, conflict ->
        acc.persistRecursive(conflict)
    }

    return XdConflictReport.new().also {
        // Every mapped conflict is attached to the report, not only the top-level ones.
        it.conflicts addAll conflictMap.values
    }
}

private fun MutableMap<EntityId, EntityConflict>.restoreRecursive(
    xdConflict: XdEntityConflict,
    executors: ExecutorsContainer,
    parent: EntityConflict? = null
): MutableMap<EntityId, EntityConflict> {
    // getOrPut reuses a conflict already restored under the same remote id, so it is built only
    // once. The child walk below still runs on every visit.
    val conflict = getOrPut(xdConflict.remote) {
        restoreConflict(xdConflict, executors)
    }

    parent?.children?.add(conflict)

    for (child in xdConflict.children.asSequence()) {
        restoreRecursive(child, executors, conflict)
    }

    return this
}

private fun restoreConflict(xdConflict: XdEntityConflict, executors: ExecutorsContainer) =
    EntityConflict(xdConflict.local, xdConflict.remote).apply {
        xdConflict.conflictProps.asSequence().forEach {
            // Each stored conflicting property is rebuilt as a Property and passed through
            // Info.fixBanned before it is added.
            addConflictingProperty(Info.fixBanned(Property(it.propertyName, it.value)))
        }
        // A conflict with no stored resolution is left with a null resolution.
        resolution = xdConflict.resolution?.restore(this, executors)
    }

private fun XdConflictResolution.restore(conflict: EntityConflict, executors: ExecutorsContainer): AbstractConflictResolution {
    // The overrides are mapped lazily, and only the CREATE branch consumes them.
    val overrideProperties = propertyOverrides.asSequence().map { Property(it.propertyName, it.value) }
    return when (resolutionType) {
        ResolutionType.SKIP -> SkipConflictResolution(executors,
            conflict.remoteId,
            conflict.localId,
            isDefault
        )
        ResolutionType.MERGE -> MergeConflictResolution(executors,
            conflict.remoteId,
            conflict.localId,
            isDefault
        )
        // ASK keeps only the stored default flag; it needs no executors or ids.
        ResolutionType.ASK -> AskConflictResolution(isDefault)
        ResolutionType.CREATE -> CreateConflictResolution(executors,
            isDefault,
            overrideProperties.asIterable()
        )
        else -> throw UnsupportedOperationException("Resolution type $resolutionType is unsupported")
    }
}

private fun MutableMap<EntityId, XdEntityConflict>.persistRecursive(
    conflict: EntityConflict,
    xdParent: XdEntityConflict? = null
): MutableMap<EntityId, XdEntityConflict> {
    // This uses the same remoteId dedupe as restoring, so each remote entity gets exactly one
    // XdEntityConflict.
    val xdConflict = getOrPut(conflict.remoteId) {
        persistConflict(conflict)
    }

    xdParent?.children?.add(xdConflict)

    for (child in conflict.children) {
        persistRecursive(child, xdConflict)
    }

    return this
}

private fun persistConflict(conflict: EntityConflict) =
    XdEntityConflict.new(conflict.localId, conflict.remoteId).also {
        val xdConflictingProperties = conflict.getConflictProps()
                .map { prop -> XdConflictProperty.new(prop.name, prop.value) }
        it.conflictProps addAll xdConflictingProperties

        val xdAdditionalProperties = conflict.getAdditionalProps()
                .map { prop -> XdConflictProperty.new(prop.name, prop.value) }
        it.additionalProps addAll xdAdditionalProperties

        // A conflict with its own resolution is stored with its type, the flag true and its
        // property overrides. Otherwise a MERGE resolution with the flag false is stored, taking
        // every conflicting and additional property entity as an override.
        it.resolution = if (conflict.hasResolution()) {
            XdConflictResolution.create(conflict.resolution!!.type, true).also { xdResolution ->
                val overrides = conflict.resolution!!.propertyOverrides
                        .map { prop -> XdConflictProperty.new(prop.key, prop.value) }
                xdResolution.propertyOverrides addAll overrides
            }
        } else {
            XdConflictResolution.create(ResolutionType.MERGE, false).also { xdResolution ->
                xdConflictingProperties
                        .union(xdAdditionalProperties)
                        .forEach(xdResolution.propertyOverrides::add)
            }
        }
        // The back-link is set after either branch; the !! cannot fail because both branches
        // assign a resolution.
        it.resolution!!.conflict = it
    }
