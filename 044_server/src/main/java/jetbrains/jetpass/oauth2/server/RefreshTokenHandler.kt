/*
 * Handles the refresh-token grant: finds the stored refresh token from the request, authenticates
 * the client, checks the token against that client, the requested scope and the user's ban state,
 * records the use, and issues a new access token.
 */
package jetbrains.jetpass.oauth2.server

import com.intellij.hub.auth.OAuthTokenValidationException
import com.intellij.hub.auth.OAuthValidationException
import com.intellij.hub.auth.oauth2.token.AccessToken
import jetbrains.jetpass.userManagement.persistence.dnq.oauth.XdRefreshToken
import kotlinx.dnq.query.asSequence
import javax.servlet.http.HttpServletRequest

class RefreshTokenHandler : TokenHandler() {

    @Throws(OAuthValidationException::class)
    override fun issue(request: HttpServletRequest): AccessToken {
        val refreshToken = request.refreshToken
        val client = request.authenticateClientFromHeader()
        // A refresh token may only be redeemed by the client it was issued to.
        if (refreshToken.client != client) throw OAuthTokenValidationException.wrongClient()
        val scope = request.getScope(RequestType.TOKEN, refreshToken.user, false)
        if (!refreshToken.matches(scope)) throw OAuthTokenValidationException.inaccessibleScope()
        if (refreshToken.user.banned) throw OAuthTokenValidationException.bannedUser()
        // The use is recorded only after every check has passed.
        refreshToken.access()
        // An empty requested scope falls back to the refresh token's full stored scope.
        return tokenIssuer.issue(refreshToken.client, refreshToken.user, if (scope.isEmpty()) refreshToken.scope.asSequence().toList() else scope)
    }

    val HttpServletRequest.refreshToken: XdRefreshToken
        get() {
            // An unknown token value throws unknownRefreshToken.
            return XdRefreshToken.getAccessToken(getRequiredParameter("refresh_token", RequestType.TOKEN))
                    ?: throw OAuthTokenValidationException.unknownRefreshToken()
        }
}
