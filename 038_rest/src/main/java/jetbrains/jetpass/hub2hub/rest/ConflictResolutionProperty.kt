/*
 * Reads the conflict's resolution as stored; the result is null when the conflict's resolution
 * property is null.
 */
package jetbrains.jetpass.hub2hub.rest

import jetbrains.jetpass.hub2hub.dnq.XdConflictResolution
import jetbrains.jetpass.hub2hub.dnq.XdEntityConflict

internal object ConflictResolutionProperty : (XdEntityConflict) -> XdConflictResolution? {
    override fun invoke(conflict: XdEntityConflict) = conflict.resolution
}
