/*
 * Counts every XdUser entity in the store when called, ignoring both the ImportCounters and the
 * FieldQuery arguments.
 */
package jetbrains.jetpass.hub2hub.rest

import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.mps.webr.rpc.rest.json.runtime.fieldQuery.FieldQuery
import kotlinx.dnq.query.size

internal object CountersUserCounter : (ImportSerializers.ImportCounters, FieldQuery) -> Int {
    override fun invoke(counters: ImportSerializers.ImportCounters, query: FieldQuery) = XdUser.all().size()
}
