/*
 * Passes the type string, which may be null, to the conflict DTO's setType unchanged.
 */
package jetbrains.jetpass.hub2hub.rest

import jetbrains.jetpass.hub2hub.dto.ConflictJSON

internal object ConflictTypeSetter : (ConflictJSON, String?) -> Unit {
    override fun invoke(conflict: ConflictJSON, type: String?) {
        conflict.setType(type)
    }
}
