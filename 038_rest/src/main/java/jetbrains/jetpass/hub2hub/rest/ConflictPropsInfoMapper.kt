/*
 * Turns the conflict's stored conflictProps into an Info through Info.fromEntityProperties,
 * without touching either side's entity.
 */
package jetbrains.jetpass.hub2hub.rest

import jetbrains.jetpass.hub2hub.dnq.Info
import jetbrains.jetpass.hub2hub.dnq.XdEntityConflict

internal object ConflictPropsInfoMapper : (XdEntityConflict) -> Info {
    override fun invoke(conflict: XdEntityConflict) = Info.fromEntityProperties(conflict.conflictProps)
}
