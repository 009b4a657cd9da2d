/*
 * Rejects every token request with an invalid-grant error, so issue never returns, as its Nothing
 * return type states.
 */
package jetbrains.jetpass.oauth2.server

import com.intellij.hub.auth.OAuthTokenValidationException
import com.intellij.hub.auth.OAuthValidationException
import javax.servlet.http.HttpServletRequest

class UnsupportedTokenHandler : TokenHandler() {

    @Throws(OAuthValidationException::class)
    override fun issue(request: HttpServletRequest): Nothing {
        throw OAuthTokenValidationException.invalidGrant()
    }
}
