/*
 * ASK resolution that defaults to isDefault true and can't be applied itself: resolve always
 * throws UnsupportedOperationException naming the type.
 */
package jetbrains.jetpass.hub2hub.conflicts.resolution

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.hub2hub.ResolutionType
import jetbrains.jetpass.hub2hub.conflicts.ResolutionProvider

import kotlinx.dnq.XdEntity

class AskConflictResolution(isDefault: Boolean = true) : AbstractConflictResolution(ResolutionType.ASK, isDefault) {
    override fun resolve(resolutionProvider: ResolutionProvider, remote: Entity): XdEntity {
        throw UnsupportedOperationException("Operation is unsupported for resolutions of type $type")
    }
}
