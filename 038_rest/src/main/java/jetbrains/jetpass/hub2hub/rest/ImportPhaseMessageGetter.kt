/*
 * Reads the nullable message of an ImportPhase; the FieldQuery argument is never consulted, so it
 * does not affect the result.
 */
package jetbrains.jetpass.hub2hub.rest

import jetbrains.mps.webr.rpc.rest.json.runtime.fieldQuery.FieldQuery

internal object ImportPhaseMessageGetter : (ImportSerializers.ImportPhase, FieldQuery) -> String? by ({ r: ImportSerializers.ImportPhase, _: FieldQuery -> with(r) { message } })
