/*
 * Holds what was granted when a client was authorized for a user session: the client, the scope
 * services, the redirect URI, the offline flag and an optional OpenID nonce. The token handler
 * later checks it against the client and redirect URI presented at the token request.
 */
package jetbrains.jetpass.oauth2.server

import com.intellij.hub.auth.AuthToken
import com.intellij.hub.auth.request.AuthRequestParameter

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdService

class AuthorizationCode(
    val client: XdService,
    val session: UserSession,
    val scope: Iterable<XdService>,
    val redirectUri: String?,
    val isOffline: Boolean,
    val nonce: String? = null,
    val isOpenIDScope: Boolean = false
) : AuthToken {

    val user: XdBaseUser
        get() = session.user

    fun matches(client: XdService, redirectUri: String?): Boolean {
        // Both values must be equal. A code issued without a redirect URI matches only a null
        // redirectUri.
        return client == this.client && redirectUri == this.redirectUri
    }

    fun hasRedirectUri(): Boolean {
        return redirectUri != null
    }

    override fun encode(): String {
        return this.toString()
    }

    override fun getType(): String {
        return "AuthorizationCode"
    }

    companion object {
        fun issue(
            client: XdService,
            session: UserSession,
            scope: Iterable<XdService>,
            redirectUri: String?,
            accessType: AuthRequestParameter.AccessType
        ): AuthorizationCode {
            return AuthorizationCode(
                client,
                session,
                scope,
                redirectUri,
                accessType == AuthRequestParameter.AccessType.OFFLINE
            )
        }
    }
}
