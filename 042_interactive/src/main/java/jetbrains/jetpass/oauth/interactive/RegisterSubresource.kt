/*
 * Handles self-registration: one POST runs a license and registration-enabled check, then a
 * reCAPTCHA check, and only if both return null registers the user inside a DAO transaction and
 * turns the result into a success response. Any AuthError short-circuits into registerFailed with
 * the request's auth parameters. Everything runs inside GodMode.eval, tagged with the submitted
 * login, name and email and the frontend register URL.
 */
package jetbrains.jetpass.oauth.interactive

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.BeanParam
import javax.ws.rs.FormParam
import javax.ws.rs.POST
import javax.ws.rs.core.Context
import javax.ws.rs.core.Response

import jetbrains.jetpass.auth.module.core.dnq.xd.XdCoreAuthModule
import jetbrains.jetpass.auth.module.dnq.authentication.AuthUrl
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.daoTransaction
import jetbrains.jetpass.oauth.interactive.recaptcha.ReCAPTCHA
import jetbrains.jetpass.oauth2.server.getAuthParameters
import jetbrains.jetpass.service.api.FrontendURLProvider
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.dnq.XdInternalSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.license.HubLicenseCache
import jetbrains.ring.license.InvalidLicenseException

class RegisterSubresource {
    /**
     * These collaborators come from the SpringUtils.bean() property delegate rather than
     * constructor injection.
     */
    val urlProvider: FrontendURLProvider by SpringUtils.bean()
    val daoContainer: JetPassDAOContainer by SpringUtils.bean()
    val licenseCache: HubLicenseCache by SpringUtils.bean()

    @POST
    fun post(@FormParam("name") name: String,
             @FormParam("login") login: String,
             @FormParam("email") email: String,
             @FormParam("password") password: String,
             @FormParam("rememberMe") rememberMe: Boolean,
             @FormParam("g-recaptcha-response") reCaptchaResponse: String?,
             @Context request: HttpServletRequest,
             @BeanParam authUrl: AuthUrlInfo): Response {
        // return@eval exits only the lambda, so each early error response below becomes the value
        // that eval returns.
        return GodMode.eval("User {login: $login, name: $name, email: $email} registration", urlProvider.registerUrl, request) {
            checkRegistrationEnabled()?.let {
                return@eval it.registerFailed(request.getAuthParameters())
            }
            checkCaptcha(reCaptchaResponse, request.remoteAddr)?.let {
                return@eval it.registerFailed(request.getAuthParameters())
            }
            daoContainer.daoTransaction {
                XdUser.register(name, email, login, password, request.toLoginContext())
                    .success(authUrl as AuthUrl, rememberMe)
            }
        }
    }

    /**
     * Returns null when registration may proceed. The license check runs first, so an
     * InvalidLicenseException yields licenseRestriction with its message even if registration is
     * also disabled.
     */
    private fun checkRegistrationEnabled() = daoContainer.daoTransaction {
        try {
            licenseCache.hostLicenseChecker.checkAllowsMoreUsers()
            if (XdCoreAuthModule.getInstance().isRegistrationDisabled) AuthError.registrationDisabled() else null
        } catch (e: InvalidLicenseException) {
            AuthError.licenseRestriction(e.message)
        }
    }

    private fun checkCaptcha(reCaptchaResponse: String?, remoteAddress: String?): AuthError? {
        val authModule = XdCoreAuthModule.getInstance()
        val internalSettings = XdInternalSettings.getInstance()
        // With reCAPTCHA disabled the response token is never inspected, so a null
        // reCaptchaResponse passes.
        return if (authModule.reCaptchaEnabled) {
            ReCAPTCHA.validate(reCaptchaResponse, remoteAddress, internalSettings.captchaSecretKey ?: "")
        } else {
            null
        }
    }
}
