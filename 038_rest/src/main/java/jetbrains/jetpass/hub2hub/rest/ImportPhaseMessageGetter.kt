package jetbrains.jetpass.hub2hub.rest

import jetbrains.mps.webr.rpc.rest.json.runtime.fieldQuery.FieldQuery

/**
 * Message may be null and is returned as-is; FieldQuery ignored.
 */
internal object ImportPhaseMessageGetter : (ImportSerializers.ImportPhase, FieldQuery) -> String? by ({ message }as ImportSerializers.ImportPhase.(FieldQuery) -> String?)
