/*
 * Stores the given InfoJSON, which may be null, as the conflict DTO's matches value by calling
 * setMatches unchanged.
 */
package jetbrains.jetpass.hub2hub.rest

import jetbrains.jetpass.hub2hub.dto.ConflictJSON
import jetbrains.jetpass.hub2hub.dto.InfoJSON

internal object ConflictMatchesSetter : (ConflictJSON, InfoJSON?) -> Unit {
    override fun invoke(conflict: ConflictJSON, matches: InfoJSON?) {
        conflict.setMatches(matches)
    }
}
