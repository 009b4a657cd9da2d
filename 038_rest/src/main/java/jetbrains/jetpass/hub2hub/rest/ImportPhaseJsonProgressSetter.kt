/*
 * Assigns a nullable progress Int to an ImportPhaseJSON; a null argument is stored unchanged.
 */
package jetbrains.jetpass.hub2hub.rest

import jetbrains.jetpass.hub2hub.dto.ImportPhaseJSON

internal object ImportPhaseJsonProgressSetter : (ImportPhaseJSON, Int?) -> Unit by ({ r: ImportPhaseJSON, it: Int? -> with(r) { progress = it } })
