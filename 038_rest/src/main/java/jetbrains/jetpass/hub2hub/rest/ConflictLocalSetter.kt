/*
 * Copies an already serialized InfoJSON, which may be null, into the conflict DTO's local field.
 */
package jetbrains.jetpass.hub2hub.rest

import jetbrains.jetpass.hub2hub.dto.ConflictJSON
import jetbrains.jetpass.hub2hub.dto.InfoJSON

internal object ConflictLocalSetter : (ConflictJSON, InfoJSON?) -> Unit {
    override fun invoke(conflict: ConflictJSON, info: InfoJSON?) {
        conflict.setLocal(info)
    }
}
