/*
 * Creates a fresh local entity of the remote entity's type as the target of a CREATE resolution,
 * and lets configured overrides replace remote property values during copying. getProperty
 * consults the overrides first and falls back to the inherited remote lookup only when the
 * override lookup yields null.
 */
package jetbrains.jetpass.hub2hub.conflicts.resolution

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.hub2hub.Property
import jetbrains.jetpass.hub2hub.ResolutionType
import jetbrains.jetpass.hub2hub.executors.ExecutorsContainer

/**
 * Default conflict resolution that simply creates new local entity and then copies properties and blobs to new local
 * entity. Links are copied in according with [CopyLinksConflictResolution] logic.
 */
class CreateConflictResolution(
    executors: ExecutorsContainer,
    isDefault: Boolean,
    propertyOverrides: Iterable<Property>?
) : CopyPropertiesConflictResolution(executors, ResolutionType.CREATE, isDefault, propertyOverrides) {

    /**
     * Marks this resolution as the default one.
     */
    constructor(
        executors: ExecutorsContainer,
        propertyOverrides: Iterable<Property>?
    ) : this(executors, true, propertyOverrides)

    /**
     * Turns each name/value pair into a Property, so "name" to "x" becomes Property("name", "x").
     */
    constructor(executors: ExecutorsContainer, vararg propertyOverrides: Pair<String, Comparable<*>>) : this(
            executors, propertyOverrides.map { (name, value) -> Property(name, value) })

    override fun resolveLocal(remote: Entity): Entity {
        // Needs an open transaction on the local store; without one it throws rather than creating
        // anything.
        return persistentEntityStore.currentTransaction?.let {
            it.newEntity(remote.type).also { logger.debug { "Created new entity of type ${remote.type}" } }
        } ?: throw IllegalStateException("EntityStore: current transaction is not set.")
    }

    override fun getProperty(remote: Entity, property: String): Comparable<*>? {
        return propertyOverrides[property]?.also {
            logger.debug { "Property [$property] was overridden with: $it" }
        } ?: super.getProperty(remote, property)
    }

    /**
     * Adds an override section only when overrides exist, with one tab-indented "key -> value"
     * line each.
     */
    override fun toString() = super.toString() + StringBuilder().let {
        if (propertyOverrides.isNotEmpty()) {
            it.appendln("\nproperty overrides:")
            propertyOverrides.forEach { (key, value) ->
                it.appendln("\t$key -> $value")
            }
        }
        it
    }.toString()
}
