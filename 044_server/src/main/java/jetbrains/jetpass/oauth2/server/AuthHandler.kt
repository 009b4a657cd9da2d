/*
 * Serves the OAuth2 authorization endpoint. It authenticates the client from the query and
 * resolves a user session from a Basic header, a cookie session, a client certificate or the
 * guest. It checks bans, licences and email verification, then either redirects back to the client
 * with a code, token or id_token, or parks the request in approvalStore and sends the user to the
 * approval page. Codes go into authorizationCodeStore. Every OAuthClientValidationException raised
 * inside the main flow becomes an error redirect built by authResponse, which puts parameters in
 * the fragment for implicit-style responses and in the query otherwise.
 */
package jetbrains.jetpass.oauth2.server

import com.intellij.hub.auth.InvalidTokenException
import com.intellij.hub.auth.OAuthClientValidationException
import com.intellij.hub.auth.basic.BasicAuthToken
import com.intellij.hub.auth.request.AuthRequestParameter
import com.intellij.hub.core.Error

import java.net.URI
import java.util.Date

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.core.Response
import javax.ws.rs.core.UriBuilder

import jetbrains.jetpass.auth.module.dnq.authentication.AuthenticationException
import jetbrains.jetpass.core.store.OneTimeStore
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.rest.common.ClientCertificateRequestException
import jetbrains.jetpass.rest.common.ClientCertificateRequestException.ClientCertificateRequestHeaderEmptyException
import jetbrains.jetpass.rest.common.ClientCertificateRequestException.ClientCertificateRequestNoHttpsException
import jetbrains.jetpass.rest.common.loginWithCertificate
import jetbrains.jetpass.service.api.FrontendURLProvider
import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.service.api.JetPassMainApp
import jetbrains.jetpass.spring.bean
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdGuestUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdPublicSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.oauth.XdApprovedScope
import jetbrains.teamsys.dnq.runtime.util.DnqUtils

import mu.KLogging

class AuthHandler : OAuth2RequestHandler() {
    /**
     * Delimiters used by authResponse to join the redirect URI and the encoded parameters.
     */
    companion object : KLogging() {
        const val FRAGMENT_DELIMITER = "#"
        const val QUERY_DELIMITER = "?"
        const val PARAMETER_VALUE_DELIMITER = '='
        const val PARAMETER_DELIMITER = "&"
    }

    /**
     * Pending consent decisions: put returns a key that handleOAuthRequest passes as the csrf
     * value of the approval URL.
     */
    private val approvalStore: OneTimeStore<ApproveAction> by bean("approvalStore")
    private val urlProvider: FrontendURLProvider by bean()
    private val daoContainer: JetPassDAOContainer by bean()
    private val jetPass: JetPassMainApp by bean()
    private val hubPrincipalManager: HubPrincipalManager by bean()


    /**
     * When true, clients flagged trusted skip the consent step unless approval_prompt is force.
     */
    public var autoApproveVerifiedServices: Boolean = true

    private val tokenIssuer = AccessTokenIssuer()

    override fun handleOAuthRequest(request: HttpServletRequest): Response {
        // Runs before the try block, so a failure here is not turned into an error redirect by the
        // catch at the end of this method.
        val client = request.authenticateClientFromQuery()
        val redirectUri = request.getParameter("redirect_uri")
        // Errors and results go to the given redirect_uri, or else to the client's first
        // registered URI; the raw, possibly null, redirectUri is what gets stored with the
        // authorization code.
        val redirectResponseTo = redirectUri ?: (client.redirectURIs.firstOrNull() as String?).orEmpty()

        var responseTypes = request.getResponseTypeParameter()
        var state = request.getParameter("state")
        val credentialsMode = request.credentialsMode
        val authMode = request.authMode
        // Any implicit or hybrid part switches to a fragment response, for example "code id_token"
        // or "token" use '#', while plain "code" uses the query string.
        val isURLFragmentResponse = responseTypes.contains("token") || responseTypes.contains("id_token")

        try {
            // Request objects, whether inline or by reference, are rejected with an error
            // redirect.
            if (request.getParameter("request") != null) {
                throw OAuthClientValidationException.requestNotSupported()
            }

            if (request.getParameter("request_uri") != null) {
                throw OAuthClientValidationException.requestURINotSupported()
            }
            // Bypass mode goes straight to the login page without looking at any existing session.
            if (authMode == AuthRequestParameter.AuthMode.BYPASS_TO_LOGIN) {
                return Response.seeOther(getLoginUrl(request)).build()
            }
            if (credentialsMode == AuthRequestParameter.RequestCredentials.SILENT_LOGOUT) {
                // Silent logout answers the client with no result parameters and clears the auth
                // cookie in the same redirect.
                return authResponse(redirectResponseTo, state, emptyMap(), isURLFragmentResponse).removeAuthCookie().build()
            }
            var prompt = request.getPromptParameter()
            // A null session means the user must log in; resolveSession also returns null on
            // purpose for prompt=consent and prompt=login.
            var session = resolveSession(request, client, credentialsMode, prompt)
            if (session == null) {
                // prompt=none forbids showing any page, so the client gets login_required instead
                // of a login redirect.
                if (prompt.contains("none")) {
                    throw OAuthClientValidationException.loginRequired()
                }
                // An ssl_error parameter is forwarded to the login page as its message.
                val sslError = request.getParameter("ssl_error")
                var loginResponse = if (sslError != null) {
                    Response.seeOther(getLoginUrl(request, sslError))
                } else {
                    Response.seeOther(getLoginUrl(request))
                }
                if (credentialsMode == AuthRequestParameter.RequestCredentials.REQUIRED) {
                    loginResponse = loginResponse.removeAuthCookie()
                }
                return loginResponse.build()
            }

            val user = session.user

            val accessType = getAccessType(responseTypes, request)
            // Offline access (refresh-capable) is never granted to the guest account.
            if (accessType == AuthRequestParameter.AccessType.OFFLINE && user == XdRoots.guest) {
                throw OAuthClientValidationException.cantGiveGuestOfflineAccess()
            }

            // resolveSession returns SILENT sessions without its ban and licence checks, so these
            // checks report such users to the client as an error redirect rather than a login
            // page.
            if (user.banned) {
                val accessDenied = OAuthClientValidationException.userBanned()
                return authResponse(redirectResponseTo, state, accessDenied.error.toParameterMap(), isURLFragmentResponse).build()
            }
            if (!client.isLicensedFor(user)) {
                val accessDenied = OAuthClientValidationException.userHasNoLicense(client.name)
                return authResponse(redirectResponseTo, state, accessDenied.error.toParameterMap(), isURLFragmentResponse).build()
            }

            val scopes = request.getScopeParameter(RequestType.AUTH, true)
            val isOpenIdScope = scopes.any { it == "openid" }
            val scopeServices = getScopeServices(RequestType.AUTH, scopes, user, isOpenIdScope)
            // With id_token in the response types a nonce is mandatory; otherwise it is optional
            // and may be null.
            val nonce = if (responseTypes.contains("id_token")) {
                request.getRequiredParameter("nonce", RequestType.AUTH)
            } else {
                request.getParameter("nonce")
            }
            val authParameters = AuthParameters(client, scopeServices, isOpenIdScope, session, accessType, redirectUri, nonce)
            // Only applies to non-admins whose profile has an email that is unverified; users
            // without an email pass through. Silent mode cannot show the verification page, so it
            // reports an error instead.
            if (XdPublicSettings.instance.emailVerificationRequired && !user.isAdmin) {
                val email = user.profile?.email
                if (email != null && !email.verified) {
                    return if (credentialsMode == AuthRequestParameter.RequestCredentials.SILENT) {
                        val accessDenied = OAuthClientValidationException.userEmailIsNotVerified()
                        authResponse(redirectResponseTo, state, accessDenied.error.toParameterMap(), isURLFragmentResponse).build()

                    } else {
                        requireEmailVerificationResponse(request)
                    }
                }
            }

            val approvalPrompt = request.getParameter("approval_prompt")
            // Auto-approved requests are answered at once with the issued code, token or id_token.
            if (isAutoApproved(authParameters, approvalPrompt)) {
                return authResponse(
                    redirectResponseTo,
                    state,
                    getResponseParameters(responseTypes, authParameters),
                    isURLFragmentResponse
                ).build()
            } else if (credentialsMode == AuthRequestParameter.RequestCredentials.SILENT) {
                // Silent mode cannot show the consent page, so an unapproved client gets an
                // access-denied error.
                val accessDenied = OAuthClientValidationException.userDistrusts()
                return authResponse(redirectResponseTo, state, accessDenied.error.toParameterMap(), isURLFragmentResponse).build()
            } else {

                // The action captures everything needed to finish this request later. Approval
                // stores the granted scopes so that isAutoApproved finds them next time; refusal
                // sends the declined error to the client.
                val action = object : ApproveAction(client, scopeServices) {
                    override fun execute(approved: Boolean): Response {
                        return if (approved) {
                            XdApprovedScope.createOrUpdate(client, user as XdUser, scopeServices.asSequence())
                            authResponse(
                                redirectResponseTo,
                                state,
                                getResponseParameters(responseTypes, authParameters),
                                isURLFragmentResponse
                            ).build()
                        } else {
                            val accessDenied = OAuthClientValidationException.authRequestDeclined()
                            authResponse(redirectResponseTo, state, accessDenied.error.toParameterMap(), isURLFragmentResponse)
                                .build()
                        }

                    }
                }

                val csrf = approvalStore.put(action)
                return Response.seeOther(getApprovalUrl(request, csrf)).build()
            }
        } catch (ex: OAuthClientValidationException) {
            return authResponse(redirectResponseTo, state, ex.error.toParameterMap(), isURLFragmentResponse).build()
        }
    }

    /**
     * Decides which user, if any, the request acts for, returning null whenever the login page
     * must be shown. A Basic Authorization header wins over prompt=login and over all credential
     * modes. Cookie, certificate and guest sessions are looked up by mode. SILENT returns
     * immediately, skipping the ban, licence and max_age checks that apply to all other found
     * sessions.
     */
    private fun resolveSession(
        request: HttpServletRequest,
        client: XdService,
        mode: AuthRequestParameter.RequestCredentials,
        prompt: Set<String>
    ): UserSession? {
        if (prompt.contains("consent")) {
            return null
        }
        val session: UserSession?
        val authHeader = request.getHeader("Authorization")
        if (BasicAuthToken.isBasic(authHeader)) {
            // Throws if Basic auth is turned off on the server.
            assertBasicAuthIsEnabled()
            val basicAuthToken = BasicAuthToken.decodeHeader(authHeader)
            DnqUtils.getCurrentTransientSession()?.flush()

            // Logs in with the header's credentials and the request's client_id; the resulting
            // user is re-resolved, and a user that does not resolve yields no session.
            val user = daoContainer.authModuleDAO.loginUser(
                basicAuthToken.username,
                basicAuthToken.password,
                request.getParameter("client_id"),
                false)
            session = XdBaseUser.resolve(user.id)?.let {
                UserSession(
                    it
                )
            }
        } else if (prompt.contains("login")) {
            return null
        } else {
            session = when (mode) {
                AuthRequestParameter.RequestCredentials.DEFAULT -> getUserSession(request, false)
                AuthRequestParameter.RequestCredentials.SKIP -> getUserSession(request, true)
                AuthRequestParameter.RequestCredentials.SILENT -> return getUserSession(
                    request,
                    true
                )  // Silent should return immediately
                // REQUIRED always forces a fresh login, and SILENT_LOGOUT is answered before this
                // method is called.
                AuthRequestParameter.RequestCredentials.REQUIRED, AuthRequestParameter.RequestCredentials.SILENT_LOGOUT -> return null
                else -> throw IllegalArgumentException("Unknown mode: ${mode.name}")
            }
        }
        session?.run {
            if (user.banned
                || !client.isLicensedFor(user)
            ) {
                return null
            }
            request.getParameter("max_age").let { max_age ->
                if (max_age != null) {
                    // max_age is in seconds and is compared in milliseconds. For example,
                    // max_age=300 gives 300000 ms; a session authenticated 360000 ms ago is too
                    // old, so null is returned and the user logs in again.
                    val max_age_sessions = max_age.toLong() * 1000
                    val session_time = Date().time - authenticationTime.time
                    if (session_time > max_age_sessions) {
                        return null
                    }
                }
            }
        }
        return session
    }

    /**
     * Only tried when the client certificate feature is enabled. The certificate's user is
     * resolved as root. Every failure yields null; an empty header, a non-HTTPS request and an
     * authentication failure are silent, certificate request errors log a warning (with cause when
     * present), and anything else logs an error.
     */
    private fun sessionByClientCertificate(request: HttpServletRequest): UserSession? {
        if (!daoContainer.jetPassFeatureDAO.isEnabledSafe("jetbrains.hub.auth.client.certificate.feature")) {
            return null
        }
        return try {
            val details = loginWithCertificate(request)
            hubPrincipalManager.runAsRoot {
                var user = details.user
                XdBaseUser.resolve(user.id)?.run { UserSession(this) }
            }
        } catch (ex: Exception) {
            if (ex !is ClientCertificateRequestHeaderEmptyException &&
                ex !is ClientCertificateRequestNoHttpsException &&
                ex !is AuthenticationException) {
                if (ex is ClientCertificateRequestException) {
                    ex.cause?.run {
                        logger.warn(ex.fullMessage, ex.cause)
                    } ?: logger.warn(ex.fullMessage)
                } else {
                    logger.error("Failed to get a client certificate from the request header", ex)
                }
            }
            null
        }
    }

    private fun assertBasicAuthIsEnabled() {
        if (jetPass.auth.isBasicAuthDisabled) {
            throw InvalidTokenException.basicAuthDisabled()
        }
    }

    /**
     * Uses the request's own user session first; isGuestAllowed is passed to that lookup as well
     * as to the guest fallback.
     */
    private fun getUserSession(request: HttpServletRequest, isGuestAllowed: Boolean): UserSession? {
        val session = request.getUserSession(isGuestAllowed)
        if (session == null) {
            // Fall back to the client certificate, then to the guest when allowed
            return sessionByClientCertificate(request)
                ?: if (isGuestAllowed) XdRoots.guest?.let { UserSession(it) } else null
        }
        return session
    }

    private fun getLoginUrl(request: HttpServletRequest, message: String? = null): URI {
        // An explicit message, such as an ssl_error, takes precedence over any message parameter
        // already on the request; the original authorization parameters are carried to the login
        // page.
        val params = request.getAuthParameters() + ("message" to (message ?: request.getParameter("message")))
        return UriBuilder.fromUri(urlProvider.loginUrl).copyParams(params).build()
    }

    /**
     * The csrf key identifies the stored ApproveAction; the original authorization parameters are
     * copied onto the approval URL.
     */
    private fun getApprovalUrl(request: HttpServletRequest, csrf: String): URI {
        val params = request.getAuthParameters()
        return UriBuilder.fromUri(urlProvider.redirectApprovalUrl(csrf)).copyParams(params).build()
    }

    /**
     * Errors raised outside the per-request handling redirect to a URL the error derives from the
     * request's client_id.
     */
    override fun handleOAuthError(error: Error, request: HttpServletRequest): Response {
        return Response.seeOther(error.getRedirectURL(request.getParameter("client_id"))).build()
    }

    /**
     * Any request that includes a token response type is forced to ONLINE access, so the implicit
     * flow never gets offline access; otherwise the request's access_type decides.
     */
    private fun getAccessType(responseType: Set<String>, request: HttpServletRequest): AuthRequestParameter.AccessType {
        val accessType = when {
            responseType.contains("token") -> AuthRequestParameter.AccessType.ONLINE
            else -> request.accessType
        }
        return accessType
    }

    /**
     * Checked in order. approval_prompt=force always requires consent, even for trusted clients.
     * Trusted clients are approved when autoApproveVerifiedServices is on. A regular user needs a
     * stored approval matching this client and scope. The guest is always approved, and any other
     * user type never is.
     */
    private fun isAutoApproved(
        authParameters: AuthParameters,
        approvalPrompt: String?
    ): Boolean {
        return when {
            "force".equals(approvalPrompt, ignoreCase = true) -> false
            autoApproveVerifiedServices && authParameters.client.trusted -> true
            else -> when (val session = authParameters.session.user) {
                is XdUser -> XdApprovedScope.find(
                    session,
                    authParameters.client,
                    authParameters.scope.asSequence()
                ) != null
                is XdGuestUser -> true
                else -> false
            }
        }
    }

    /**
     * One-time store for authorization codes; the key returned by put is the code sent to the
     * client.
     */
    private val authorizationCodeStore: OneTimeStore<AuthorizationCode> by bean("authorizationCodeStore")

    /**
     * Builds the result parameters in a fixed order: token, then code, then id_token. The id_token
     * step reads access_token and code from the map filled so far. For "code id_token" it receives
     * the new code and a null access token. The last flag is true only when id_token is the sole
     * response type.
     */
    internal fun getResponseParameters(
        responseTypes: Set<String>,
        authParameters: AuthParameters
    ): MutableMap<String, String> {
        val map = hashMapOf<String, String>()
        if (responseTypes.contains("token")) {
            val token = tokenIssuer.issue(
                client = authParameters.client,
                user = authParameters.session.user,
                scope = authParameters.scope
            )
            logger.debug { "Issued token: $token" }
            map += token.toParameterMap()
        }
        if (responseTypes.contains("code")) {
            val authorizationCode = AuthorizationCode(
                authParameters.client,
                authParameters.session,
                authParameters.scope,
                authParameters.redirectURI,
                authParameters.accessType == AuthRequestParameter.AccessType.OFFLINE,
                authParameters.nonce,
                authParameters.isOpenIdScope
            )
            // The code is redeemed later against the stored client, session, scope, redirect URI,
            // offline flag, nonce and openid flag.
            val code = authorizationCodeStore.put(authorizationCode)
            map += "code" to code
        }
        if (responseTypes.contains("id_token")) {
            val idToken = getIdToken(
                authParameters.client,
                authParameters.session,
                authParameters.nonce,
                map["access_token"],
                map["code"],
                responseTypes.size == 1
            )
            map += "id_token" to idToken
        }
        return map
    }

    internal fun authResponse(
        redirectUri: String,
        state: String?,
        parameters: Map<String, String>,
        isURLFragmentResponse: Boolean
    ): Response.ResponseBuilder {
        val location = StringBuilder(redirectUri)
            .append(
                when {
                    isURLFragmentResponse -> FRAGMENT_DELIMITER
                    redirectUri.contains(QUERY_DELIMITER) -> PARAMETER_DELIMITER
                    else -> QUERY_DELIMITER
                }
            )
            .append(parameters.asQueryString(state))
            .toString()
            .toURI()
        val res = Response.status(Response.Status.FOUND).location(location)
        return res
    }

    /**
     * Sends the user to the email verification page, carrying the original authorization
     * parameters in its query.
     */
    private fun requireEmailVerificationResponse(request: HttpServletRequest): Response {
        val builder = urlProvider.requestEmailVerificationURL.builder()
        builder.copyParams(request.getAuthParameters())
        return Response.seeOther(builder.build()).build()
    }


}
