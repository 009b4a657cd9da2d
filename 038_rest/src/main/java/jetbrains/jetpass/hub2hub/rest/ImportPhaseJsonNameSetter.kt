/*
 * Assigns a nullable name string to an ImportPhaseJSON; a null argument is stored unchanged.
 */
package jetbrains.jetpass.hub2hub.rest

import jetbrains.jetpass.hub2hub.dto.ImportPhaseJSON

internal object ImportPhaseJsonNameSetter : (ImportPhaseJSON, String?) -> Unit by ({ r: ImportPhaseJSON, it: String? -> with(r) { name = it } })
