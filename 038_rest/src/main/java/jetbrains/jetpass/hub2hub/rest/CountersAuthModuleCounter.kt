/*
 * Counts every XdAuthModule entity in the store at the moment of the call.
 */
package jetbrains.jetpass.hub2hub.rest

import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import jetbrains.mps.webr.rpc.rest.json.runtime.fieldQuery.FieldQuery
import kotlinx.dnq.query.size

/**
 * Both the ImportCounters instance and the FieldQuery are ignored, so the value never depends on
 * the import being reported.
 */
internal object CountersAuthModuleCounter : (ImportSerializers.ImportCounters, FieldQuery) -> Int {
    override fun invoke(counters: ImportSerializers.ImportCounters, query: FieldQuery) = XdAuthModule.all().size()
}
