package jetbrains.jetpass.oauth2.server

import com.intellij.hub.auth.OAuthValidationException
import com.intellij.hub.auth.oauth2.token.AccessToken
import javax.servlet.http.HttpServletRequest

/**
 * The client credentials grant: a service authenticates with its own id and secret (Basic
 * authorization header) and gets a token on its own behalf. The token has no user, so the service
 * itself is the principal of the requests made with it.
 */
class ClientTokenHandler : TokenHandler() {

    @Throws(OAuthValidationException::class)
    override fun issue(request: HttpServletRequest): AccessToken {
        val client = request.authenticateClientFromHeader()
        val scope = request.getScope(RequestType.TOKEN, null, false)
        return tokenIssuer.issue(client, null, scope)
    }
}
