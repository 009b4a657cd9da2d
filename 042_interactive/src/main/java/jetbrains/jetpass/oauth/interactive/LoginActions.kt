/*
 * Handles interactive logins over JAX-RS by username and password with an optional reCAPTCHA, by
 * client certificate, and as guest. The password path checks its input, verifies the captcha if
 * one was sent, then hands credentials to the credential-based login. That login authenticates
 * through the DAO and, inside a transaction, picks a response by the type of the user's details.
 * Password users may be sent to change their password, with the reasons stored under a token that
 * getMessages reads back later. Errors raised inside GodMode.eval become login-failed responses
 * built from the request's auth parameters.
 */
package jetbrains.jetpass.oauth.interactive

import java.net.URI

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.NotFoundException
import javax.ws.rs.core.Response

import jetbrains.jetpass.api.authority.module.Credentials
import jetbrains.jetpass.auth.module.dnq.authentication.AuthUrl
import jetbrains.jetpass.auth.module.dnq.authentication.ServletRequestCredentials
import jetbrains.jetpass.auth.module.dnq.authentication.UsernamePasswordCredentials
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.oauth.interactive.recaptcha.ReCAPTCHA
import jetbrains.jetpass.oauth2.server.getAuthParameters
import jetbrains.jetpass.rest.common.loginWithCertificate
import jetbrains.jetpass.rest.common.toJSON
import jetbrains.jetpass.rest.dto.ErrorJSON
import jetbrains.jetpass.service.api.FrontendURLProvider
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdInternalSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdPasswordUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.jetpass.userManagement.persistence.password.WeakPasswordValidationException

object LoginActions {

    /**
     * Both beans are resolved lazily from Spring through property delegation.
     */
    val daoContainer: JetPassDAOContainer by SpringUtils.bean()
    val urlProvider: FrontendURLProvider by SpringUtils.bean()

    fun login(request: HttpServletRequest,
              username: String?,
              password: String?,
              rememberMe: Boolean,
              reCaptchaResponse: String?,
              authUrl: AuthUrl): Response {
        val params = request.getAuthParameters()
        // The username is checked first, so a request with both fields empty reports only the
        // empty username.
        if (username.isNullOrEmpty()) {
            return AuthError.emptyUsername().loginFailed(params)
        }
        if (password.isNullOrEmpty()) {
            return AuthError.emptyPassword().loginFailed(params)
        }
        // This stays false when no captcha response is sent, and the credentials carry that flag
        // onward.
        var reCaptchaVerified = false
        if (!reCaptchaResponse.isNullOrEmpty()) {
            val authError = GodMode.eval {
                ReCAPTCHA.validate(
                        reCaptchaResponse,
                        request.remoteAddr,
                        XdInternalSettings.instance.captchaSecretKey.orEmpty()
                )
            }
            // A non-null result means the captcha check failed, so the login stops before any
            // credentials are checked.
            if (authError != null) {
                return authError.loginFailed(params)
            }
            reCaptchaVerified = true
        }
        // After the isNullOrEmpty checks above, Kotlin smart-casts username and password to
        // non-null here.
        val credentials = UsernamePasswordCredentials(username, password, request.toLoginContext(), reCaptchaVerified)
        return GodMode.eval("Login with username [$username]",
                { login(credentials, authUrl, params, rememberMe) },
                { authError -> authError.loginFailed(params) }
        )
    }

    fun login(credentials: Credentials, authUrl: AuthUrl, params: Map<String, String?>, rememberMe: Boolean): Response {
        val loggedIn = daoContainer.jetPassAuthModuleDAO.login(credentials, false)
        return legacyTransactional {
            // The !! throws if the logged-in id no longer resolves to user details.
            val details = XdBaseUserDetails.resolve(loggedIn.id)!!
            // Only password-based users go through the password-change and strength checks, and
            // all others take the external path.
            if (details is XdPasswordUserDetails) {
                createResponseCore(details, credentials, authUrl, params, rememberMe)
            } else {
                createResponseExternal(details, credentials, authUrl, rememberMe)
            }
        }
    }

    fun certificate(request: HttpServletRequest, authUrl: AuthUrl): Response {
        val params = request.getAuthParameters()
        // On success the client gets a 303 See Other back to the OAuth2 authorization endpoint.
        val redirectTo = URI.create(authUrl.oAuth2AuthEndpoint)
        return GodMode.eval("Login with a certificate",
                {
                    loginWithCertificate(request)
                    Response.seeOther(redirectTo).build()
                },
                { e ->
                    e.loginFailed(params)
                }
        )
    }

    /**
     * An unknown or expired token yields NotFoundException, which JAX-RS maps to a 404.
     */
    fun getMessages(token: String): List<ErrorJSON> =
            (daoContainer.jetPassAuthModuleDAO.getMessages(token) ?: throw NotFoundException("Message list is not found"))
                    .map { it.toJSON() }

    private fun createResponseExternal(details: XdBaseUserDetails,
                                       credentials: Credentials,
                                       authUrl: AuthUrl,
                                       rememberMe: Boolean): Response =
            if (credentials is ServletRequestCredentials) {
                // A proxy URI saved in the servlet request state takes precedence over the default
                // auth URL.
                val proxy = credentials.state.proxyURI
                if (proxy == null) {
                    details.success(authUrl, rememberMe)
                } else {
                    details.success(proxy, rememberMe)
                }
            } else {
                details.success(authUrl, rememberMe)
            }

    private fun createResponseCore(details: XdPasswordUserDetails,
                                   credentials: Credentials,
                                   authUrl: AuthUrl,
                                   params: Map<String, String?>,
                                   rememberMe: Boolean): Response =
            when {
                // A required password change wins, and the strength check is skipped in that case.
                details.passwordChangeRequired -> details.changePassword(params)
                else -> try {
                    // The cast assumes that password users always log in with
                    // UsernamePasswordCredentials.
                    details.checkPasswordStrength((credentials as UsernamePasswordCredentials).password)
                    details.success(authUrl, rememberMe)
                } catch (e: WeakPasswordValidationException) {
                    // The password no longer meets the policy: force a change and pass the reason along
                    val token = daoContainer.jetPassAuthModuleDAO
                            .putMessages(arrayOf("hub-auth-login-password-policy-violated", e.messageId))
                    // Using + on the map adds or overrides "message" and "messages_token" while
                    // keeping the original auth parameters.
                    details.changePassword(
                            params + mapOf("message" to e.messageId, "messages_token" to token))
                }
            }

    fun loginGuest(request: HttpServletRequest, authUrl: AuthUrl): Response =
            GodMode.eval("Guest login", urlProvider.loginUrl, request,
                    {
                        val guest = XdRoots.guest
                        // A guest account that is missing or banned is treated the same as guest
                        // login being disabled.
                        if (guest == null || guest.banned) {
                            AuthError.guestDisabled().loginFailed(request.getAuthParameters())
                        } else {
                            guest.successGuest(authUrl)
                        }
                    })
}
