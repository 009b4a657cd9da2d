/*
 * Returns the conflict entity's uuid as its identifier; the FieldQuery argument is accepted but
 * never read.
 */
package jetbrains.jetpass.hub2hub.rest

import jetbrains.jetpass.hub2hub.dnq.XdEntityConflict
import jetbrains.mps.webr.rpc.rest.json.runtime.fieldQuery.FieldQuery

internal object ConflictUuidSelector : (XdEntityConflict, FieldQuery) -> String {
    override fun invoke(conflict: XdEntityConflict, query: FieldQuery) = conflict.uuid
}
