/*
 * Finds entities that exist on both a remote and a local side under the same key and records each
 * match as a conflict in a ConflictReport. Subclasses say which entities to scan (all), how to key
 * them (getValue), how to find the local match (findFirst) and which resolution to suggest.
 * collect reads every remote entity inside the remote executor to build a key map, then looks up
 * each key inside the local executor. When a pair already has a resolution from another collector,
 * getPriorityResolution merges or ranks the two. createChildConflicts then lets subclasses add
 * nested conflicts.
 */
package jetbrains.jetpass.hub2hub.conflicts.collectors

import jetbrains.jetpass.hub2hub.Property
import jetbrains.jetpass.hub2hub.ResolutionType
import jetbrains.jetpass.hub2hub.conflicts.ConflictReport
import jetbrains.jetpass.hub2hub.conflicts.EntityConflict
import jetbrains.jetpass.hub2hub.conflicts.resolution.AbstractConflictResolution
import jetbrains.jetpass.hub2hub.conflicts.resolution.AskConflictResolution
import jetbrains.jetpass.hub2hub.conflicts.resolution.CreateConflictResolution
import jetbrains.jetpass.hub2hub.executors.ExecutorsContainer
import jetbrains.jetpass.hub2hub.getCommonProperties
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdWrapperNotFoundException
import kotlinx.dnq.query.XdQuery
import mu.KLogging

abstract class Collector<Key, XD : XdEntity>(protected val executors: ExecutorsContainer) {
    // Wraps all entities eagerly, skipping those whose xd-wrapper type is not registered
    private fun <T : XdEntity> XdQuery<T>.asSequenceSafe(): Sequence<T> {

        val notFoundTypes = mutableListOf<Any>()

        val sequence = this.entityIterable
            .mapNotNull { entity ->
                try {
                    entityType.wrap(entity)
                } catch (ex: XdWrapperNotFoundException) {
                    notFoundTypes.add(ex.entityType)
                    null
                }
            }
            .asSequence()

        // This check only sees the failures because mapNotNull on the Iterable has already run
        // over every entity; with a lazy sequence the list would still be empty here.
        if (notFoundTypes.isNotEmpty()) {
            logger.warn { "Next xd-wrapper types were requested but not found: ${notFoundTypes.joinToString(", ")}" }
        }

        return sequence
    }

    fun collect(report: ConflictReport) {
        // Entities whose getValue is null are left out, and toMap keeps the last entity for a
        // repeated key, so each key yields at most one conflict pair.
        val remoteKeys = executors.remote {
            all().asSequenceSafe()
                .mapNotNull { entity ->
                    getValue(entity)?.let { it to entity }
                }
                .toMap()
            }

        // The remote entities collected above are used here only for their entityId, for parent
        // lookups in subclasses and for default resolutions.
        executors.local {
            remoteKeys.forEach { (key, remoteEntity) ->
                findFirst(key)?.let { localEntity ->
                    val conflict = report.getOrAddConflict(remoteEntity.entityId, localEntity.entityId)
                    conflict.addConflictingProperty(Property(
                        propertyName = propertyName,
                        propertyValue = key.toString()
                    ))

                    getProperties(localEntity).forEach {
                        conflict.addProperty(it)
                    }

                    val currentResolution = conflict.resolution
                    val pendingResolution = getDefaultResolution(localEntity, remoteEntity)

                    val finalResolution = getPriorityResolution(currentResolution, pendingResolution)

                    conflict.resolution = finalResolution

                    // This runs after the parent's resolution is set, so child collectors see the
                    // final parent conflict.
                    createChildConflicts(report, conflict, remoteEntity, localEntity)
                }
            }
        }
    }

    /**
     * Hook for nested conflicts; the base version adds none.
     */
    protected open fun createChildConflicts(
        report: ConflictReport,
        parentConflict: EntityConflict,
        remoteParent: XD,
        localParent: XD
    ) {

    }

    /**
     * A missing current resolution takes the pending one. Two CREATE resolutions are merged by
     * joining their override entries. Otherwise the type with the lower ordinal is kept, and a tie
     * goes to the pending one.
     */
    private fun getPriorityResolution(
        currentResolution: AbstractConflictResolution?,
        pendingResolution: AbstractConflictResolution
    ): AbstractConflictResolution {
        return if (currentResolution == null) {
            pendingResolution
        } else {
            if (currentResolution.type == ResolutionType.CREATE &&
                pendingResolution.type == ResolutionType.CREATE) {
                CreateConflictResolution(
                    executors = executors,
                    propertyOverrides = currentResolution.propertyOverrides.entries
                        .union(pendingResolution.propertyOverrides.entries)
                        .map {
                            Property(
                                propertyName = it.key,
                                propertyValue = it.value
                            )
                        })

            } else if (currentResolution.type.ordinal < pendingResolution.type.ordinal) {
                currentResolution
            } else {
                pendingResolution
            }
        }
    }

    protected abstract fun all(): XdQuery<XD>
    abstract fun getValue(entity: XD): Key?
    open fun getDefaultResolution(local: XD, remote: XD): AbstractConflictResolution = AskConflictResolution()

    /**
     * Copies getCommonProperties of the local entity into a fresh list that subclasses may extend.
     */
    protected open fun getProperties(local: XD): MutableList<Property> {
        val result = mutableListOf<Property>()
        local.entity.getCommonProperties().forEach {
            result.add(it)
        }
        return result
    }

    /**
     * Runs inside the local executor and must return the local entity for a remote key, or null.
     */
    abstract fun findFirst(key: Key): XD?
    abstract val propertyName: String

    companion object : KLogging()
}
