package jetbrains.jetpass.oauth2.server

import com.intellij.hub.auth.request.AuthRequestParameter
import jetbrains.jetpass.userManagement.persistence.dnq.XdService

/**
 * What an authorization request asks for once it is validated: the client, the services of the
 * requested scope, the user's session and how the token may be used.
 */
class AuthParameters(
    val client: XdService,
    val scope: Set<XdService>,
    val isOpenIdScope: Boolean,
    val session: UserSession,
    val accessType: AuthRequestParameter.AccessType,
    val redirectURI: String?,
    val nonce: String?
)
