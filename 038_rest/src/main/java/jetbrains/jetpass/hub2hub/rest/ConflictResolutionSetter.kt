/*
 * Hands the ResolutionJSON to the conflict DTO's setResolution unchanged, so a null resolution is
 * passed through as null.
 */
package jetbrains.jetpass.hub2hub.rest

import jetbrains.jetpass.hub2hub.dto.ConflictJSON
import jetbrains.jetpass.hub2hub.dto.ResolutionJSON

internal object ConflictResolutionSetter : (ConflictJSON, ResolutionJSON?) -> Unit {
    override fun invoke(conflict: ConflictJSON, resolution: ResolutionJSON?) {
        conflict.setResolution(resolution)
    }
}
