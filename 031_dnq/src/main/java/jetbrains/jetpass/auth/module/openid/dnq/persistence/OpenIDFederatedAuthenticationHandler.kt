/*
 * Runs OpenID login as a redirect round trip. start discovers the module's provider, keeps the
 * discovery result in the State and sends a 303 redirect to the provider, with a return address
 * built from the landing URI plus the state id. On the way back, restoreState turns away
 * non-OpenID requests and reads the state id. authenticate then rebuilds the same return address
 * and has the consumer verify the response against the stored discovery result, so start must have
 * run on the same State first.
 */
package jetbrains.jetpass.auth.module.openid.dnq.persistence

import java.net.URI

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.core.Response

import jetbrains.jetpass.auth.module.dnq.authentication.AuthUrl
import jetbrains.jetpass.auth.module.dnq.authentication.AuthenticationException
import jetbrains.jetpass.auth.module.dnq.authentication.FederatedAuthenticationHandler
import jetbrains.jetpass.auth.module.dnq.authentication.ServletRequestCredentials
import jetbrains.jetpass.auth.module.dnq.authentication.State
import jetbrains.jetpass.auth.module.openid.dnq.ui.login.OpenIDAuthenticationException
import jetbrains.jetpass.auth.module.openid.dnq.ui.login.OpenIdConsumer
import jetbrains.jetpass.auth.module.openid.dnq.xd.XdOpenIDAuthModule
import jetbrains.jetpass.auth.module.openid.rest.client.api.OpenIDUserDetails
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.appendQueryParameter

import org.openid4java.discovery.DiscoveryInformation

class OpenIDFederatedAuthenticationHandler(
        private val authModule: XdOpenIDAuthModule,
        private val consumer: OpenIdConsumer,
        private val container: JetPassDAOContainer)
: FederatedAuthenticationHandler<OpenIDUserDetails> {
    override fun start(request: HttpServletRequest, state: State, stateId: String, authUrl: AuthUrl): Response {

        val discovered = consumer.discover(authModule)
        state.discovered = discovered

        // The state id travels through the provider as the openIDState query parameter of the
        // return address.
        val s = state.landingUri.appendQueryParameter(STATE, stateId).toASCIIString()
        val openIDRequestURI = consumer.buildRequest(discovered, authModule, s)
        return Response.seeOther(URI.create(openIDRequestURI)).build()
    }

    @Throws(AuthenticationException::class)
    override fun authenticate(credentials: ServletRequestCredentials): OpenIDUserDetails {
        val request = credentials.request
        val state = credentials.state
        val discovered = state.discovered
        // Built the same way as in start, but with the id read back from the request, so
        // verification sees the return address that was sent.
        val s = state.landingUri.appendQueryParameter(STATE, restoreState(request)).toASCIIString()
        return consumer.verifyResponse(discovered, authModule, s, request.getParameterMap(), container)
    }

    override fun getReturnUri(authUrl: AuthUrl): URI {
        // The return URL is keyed by the module uuid, so each module gets its own callback path.
        return URI.create(authUrl.getFederatedReturnURL(authModule.uuid))
    }

    override fun restoreState(request: HttpServletRequest): String? {
        // A request without the openid.mode parameter fails here, before any state id is read.
        if (!isOpenIDMessage(request)) throw OpenIDAuthenticationException.nonOpenIDMessage()
        return request.getParameter(STATE)
    }

    private fun isOpenIDMessage(request: HttpServletRequest): Boolean {
        // Only the parameter's presence counts; an empty value still passes.
        return null != request.getParameter("openid.mode")
    }

    companion object {
        // Discovery information kept in the authentication state between start and authenticate
        var State.discovered: DiscoveryInformation by State.Attribute { throw IllegalStateException("State::discovered shouldn't be empty") }

        val STATE = "openIDState"
    }
}
