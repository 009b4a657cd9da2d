/*
 * Reads an ImportPhase's progress as a non-null Int; the FieldQuery argument is never consulted,
 * so it does not affect the result.
 */
package jetbrains.jetpass.hub2hub.rest

import jetbrains.mps.webr.rpc.rest.json.runtime.fieldQuery.FieldQuery

internal object ImportPhaseProgressGetter : (ImportSerializers.ImportPhase, FieldQuery) -> Int by ({ r: ImportSerializers.ImportPhase, _: FieldQuery -> with(r) { progress } })
