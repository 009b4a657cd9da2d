/*
 * Handler contract for servlet-request credentials with a redirect-style flow: start builds the
 * response for a state and its id, restoreState reads a nullable string back from a request, and
 * getReturnUri gives the URI for an AuthUrl.
 */
package jetbrains.jetpass.auth.module.dnq.authentication

import java.net.URI

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.core.Response

import jetbrains.jetpass.api.authority.details.UserDetails

interface FederatedAuthenticationHandler<D : UserDetails> : AuthenticationHandler<D, ServletRequestCredentials> {
    fun start(request: HttpServletRequest, state: State, stateId: String, authUrl: AuthUrl): Response
    fun restoreState(request: HttpServletRequest): String?
    fun getReturnUri(authUrl: AuthUrl): URI
}
