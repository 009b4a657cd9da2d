/*
 * Runs a GitHub OAuth login. start redirects the browser to the authorization URI built by
 * GithubAPI, and restoreState reads the state parameter back from the callback. authenticate then
 * exchanges the returned code for a token and builds user details from the GitHub user and email
 * lookups. When the State is proxied, start also checks the requesting service's client_id and
 * redirect_uri from the stored auth parameters, saves that redirect URI as state.proxyURI and
 * passes its requested scopes on. authenticate later appends the access token to that URI. So
 * proxyRequest, called from start, must run before proxyResponse, since both work on the same
 * State object.
 */
package jetbrains.jetpass.auth.module.github.dnq.persistence

import com.intellij.hub.auth.OAuthClientValidationException

import java.net.URI
import java.net.URLDecoder

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.core.Response
import javax.ws.rs.core.UriBuilder

import jetbrains.jetpass.auth.module.dnq.authentication.AuthUrl
import jetbrains.jetpass.auth.module.dnq.authentication.AuthenticationException
import jetbrains.jetpass.auth.module.dnq.authentication.FederatedAuthenticationHandler
import jetbrains.jetpass.auth.module.dnq.authentication.ServletRequestCredentials
import jetbrains.jetpass.auth.module.dnq.authentication.State
import jetbrains.jetpass.auth.module.github.api.user.details.GithubUserDetailsImpl
import jetbrains.jetpass.auth.module.github.dnq.xd.XdGithubAuthModule
import jetbrains.jetpass.auth.module.github.rest.client.api.GithubUserDetails
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.userManagement.persistence.dnq.XdService

class GithubFederatedAuthenticationHandler(
        private val xdAuthModule: XdGithubAuthModule,
        private val api: GithubAPI,
        private val container: JetPassDAOContainer
) : FederatedAuthenticationHandler<GithubUserDetails> {

    companion object {
        val STATE = "state"
        val CODE = "code"

        /**
         * Returns null when the state is not proxied, so getAuthURI gets no scopes. Otherwise it
         * throws for an unknown client_id, an untrusted service or an unregistered redirect URI.
         * Example: scope "read:user user:email" gives ["read:user", "user:email"], and a missing
         * scope gives null.
         */
        private fun proxyRequest(state: State): Array<String>? {
            if (state.isProxied) {
                val authParams = state.authParameters

                val client_id = authParams["client_id"]
                val service = XdService.resolve(client_id as String?) ?: throw OAuthClientValidationException.unknownService(client_id)
                if (!service.trusted) {
                    throw RuntimeException("Can't proxy token to untrusted service")
                }
                // The redirect URI is decoded before matching, so a percent-encoded stored value
                // is compared and saved in its plain form.
                val redirectURI = URLDecoder.decode(authParams["redirect_uri"] as String, "UTF-8")
                if (!service.matchesRedirectUri(redirectURI)) {
                    throw OAuthClientValidationException.unregisteredRedirectURI(service.name, redirectURI)
                }
                state.proxyURI = URI.create(redirectURI)
                val scope = authParams["scope"] as String?
                return scope?.split(' ')?.toTypedArray()
            }
            return null
        }

        /**
         * Does nothing unless proxyRequest set proxyURI. Otherwise it replaces proxyURI with the
         * same URI plus access_token and, when present, the caller's own state value.
         */
        private fun proxyResponse(state: State, token: String?) {
            state.proxyURI?.let { proxyURI ->
                val builder = UriBuilder.fromUri(proxyURI)
                (state.authParameters["state"] as String?)?.let { s ->
                    builder.queryParam("state", s)
                }
                builder.queryParam("access_token", token)
                state.proxyURI = builder.build()
            }
        }
    }

    override fun start(request: HttpServletRequest, state: State, stateId: String, authUrl: AuthUrl): Response {
        val startURI = api.getAuthURI(xdAuthModule, state.landingUri, stateId, proxyRequest(state))
        return Response.seeOther(startURI).build()
    }

    /**
     * Returns null when the callback has no state parameter.
     */
    override fun restoreState(request: HttpServletRequest): String? = request.getParameter(STATE)

    @Throws(AuthenticationException::class)
    override fun authenticate(credentials: ServletRequestCredentials): GithubUserDetails? {
        // A missing code becomes the empty string and is still sent to getToken.
        val code = credentials.request.getParameter(CODE) ?: ""
        val state = credentials.state
        val token = api.getToken(xdAuthModule, state.landingUri, code)
        val user = api.getUser(xdAuthModule, token)
        return GithubUserDetailsImpl().apply {
            authModule = container.jetPassAuthModuleDAO.wrapEntity(xdAuthModule)
            login = user.login
            fullName = user.name
            avatar = user.avatar_url
            email = api.getEmail(xdAuthModule, token)
            // This runs inside apply but changes the shared State, not these details. The token
            // reaches proxyURI only after the user and email lookups have succeeded.
            proxyResponse(state, token)
        }
    }

    override fun getReturnUri(authUrl: AuthUrl): URI = URI.create(xdAuthModule.getRedirectUri(authUrl))
}
