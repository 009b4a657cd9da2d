/*
 * Assigns the given nullable string to an ImportJSON's id, null included.
 */
package jetbrains.jetpass.hub2hub.rest

import jetbrains.jetpass.hub2hub.dto.ImportJSON

internal object ImportJsonIdSetter : (ImportJSON, String?) -> Unit by ({ r: ImportJSON, it: String? -> with(r) { id = it } })
