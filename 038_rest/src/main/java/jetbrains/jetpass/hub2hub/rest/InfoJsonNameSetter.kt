/*
 * Assigns a nullable name string to an InfoJSON; null is stored unchanged.
 */
package jetbrains.jetpass.hub2hub.rest

import jetbrains.jetpass.hub2hub.dto.InfoJSON

internal object InfoJsonNameSetter : (InfoJSON, String?) -> Unit by ({ r: InfoJSON, it: String? -> with(r) { name = it } })
