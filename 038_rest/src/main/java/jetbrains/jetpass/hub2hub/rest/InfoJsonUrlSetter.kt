/*
 * Assigns a nullable url string to an InfoJSON; null is stored unchanged.
 */
package jetbrains.jetpass.hub2hub.rest

import jetbrains.jetpass.hub2hub.dto.InfoJSON

internal object InfoJsonUrlSetter : (InfoJSON, String?) -> Unit by ({ r: InfoJSON, it: String? -> with(r) { url = it } })
