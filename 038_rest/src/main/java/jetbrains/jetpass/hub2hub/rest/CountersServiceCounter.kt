/*
 * Counts every XdService entity in the store when called, ignoring both the ImportCounters and the
 * FieldQuery arguments.
 */
package jetbrains.jetpass.hub2hub.rest

import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.mps.webr.rpc.rest.json.runtime.fieldQuery.FieldQuery
import kotlinx.dnq.query.size

internal object CountersServiceCounter : (ImportSerializers.ImportCounters, FieldQuery) -> Int {
    override fun invoke(counters: ImportSerializers.ImportCounters, query: FieldQuery) = XdService.all().size()
}
