package jetbrains.jetpass.hub2hub.rest

import jetbrains.jetpass.hub2hub.dto.InfoJSON

/**
 * Assigns url on the DTO as given, including null, without checks.
 */
internal object InfoJsonUrlSetter : (InfoJSON, String?) -> Unit by ({ url = it } as InfoJSON.(String?) -> Unit)
