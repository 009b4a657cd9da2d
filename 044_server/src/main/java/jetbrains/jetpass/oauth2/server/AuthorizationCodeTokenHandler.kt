/*
 * Exchanges an OAuth2 authorization code for tokens: the code is looked up by the "code"
 * parameter, checked against the header-authenticated client and the optional redirect_uri, and
 * its user and scope are passed to the token issuer.
 */
package jetbrains.jetpass.oauth2.server

import com.intellij.hub.auth.OAuthTokenValidationException
import com.intellij.hub.auth.oauth2.token.AccessToken
import com.intellij.hub.auth.oauth2.token.RefreshToken

import javax.servlet.http.HttpServletRequest

import jetbrains.jetpass.core.store.OneTimeStore
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.dnq.oauth.XdRefreshToken

internal class AuthorizationCodeTokenHandler : TokenHandler() {
    val authorizationCodeStore: OneTimeStore<AuthorizationCode> by SpringUtils.bean<OneTimeStore<AuthorizationCode>>("authorizationCodeStore")

    override fun issue(request: HttpServletRequest): AccessToken {
        val authCode = request.getAuthorizationCode()
        var redirectUri: String? = null
        // The redirect_uri parameter is required only when the code carries one; otherwise null
        // goes to matches.
        if (authCode.hasRedirectUri()) {
            redirectUri = request.getRequiredParameter("redirect_uri", RequestType.TOKEN)
        }
        val client = request.authenticateClientFromHeader()
        if (!authCode.matches(client, redirectUri)) {
            throw OAuthTokenValidationException.invalidAuthCode()
        }

        val issuedToUser = authCode.user
        val issuedForScope = authCode.scope
        // An ID token is built only for OpenID-scope codes, from the code's own client, session
        // and nonce.
        val idToken = if (authCode.isOpenIDScope) getIdToken(authCode.client, authCode.session, authCode.nonce) else null

        val accessToken = tokenIssuer.issue(client, issuedToUser, issuedForScope, idToken)
        // Offline codes also get a new refresh token for the same user, client and scope.
        return if (authCode.isOffline) {
            val refreshToken = XdRefreshToken.emit(issuedToUser, client, issuedForScope)
            RefreshToken(accessToken, refreshToken)
        } else {
            accessToken
        }
    }

    internal fun HttpServletRequest.getAuthorizationCode(): AuthorizationCode {
        val code = getRequiredParameter("code", RequestType.TOKEN)
        // Unknown codes fail here, before any client check is made.
        return authorizationCodeStore.get(code) ?: throw OAuthTokenValidationException.unknownAuthCode()
    }
}
