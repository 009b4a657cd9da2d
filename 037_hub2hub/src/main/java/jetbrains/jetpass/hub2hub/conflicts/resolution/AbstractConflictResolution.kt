/*
 * Base for conflict resolutions: each carries a ResolutionType, a default flag and property
 * overrides. Subclasses turn a remote Entity into an XdEntity through resolve.
 */
package jetbrains.jetpass.hub2hub.conflicts.resolution

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.hub2hub.Property
import jetbrains.jetpass.hub2hub.ResolutionType
import jetbrains.jetpass.hub2hub.conflicts.ResolutionProvider
import jetbrains.teamsys.dnq.runtime.util.DnqUtils

import kotlinx.dnq.XdEntity

import mu.KLogging

abstract class AbstractConflictResolution(val type: ResolutionType, private val isDefault: Boolean,
                                          propertyOverrides: Iterable<Property>? = null) {
    /**
     * A null list gives an empty map, and for repeated names toMap keeps the last value.
     */
    val propertyOverrides: Map<String, Comparable<*>?> = propertyOverrides?.map { it.name to it.value }?.toMap().orEmpty()

    companion object : KLogging()
    abstract fun resolve(resolutionProvider: ResolutionProvider, remote: Entity): XdEntity

    override fun toString(): String {
        // For example, ASK gives "ASK (resolved)" when default and "ASK (not resolved)" otherwise.
        return "$type (${if (isDefault) "" else "not "}resolved)"
    }

    protected val Entity.transientEntity: TransientEntity get() {
        // Wraps non-transient entities through the current transient session, so an active session
        // is required.
        return this as? TransientEntity ?: DnqUtils.getCurrentTransientSession().newEntity(this)
    }

    fun isDefault(): Boolean {
        return isDefault
    }
}
