/*
 * Sends an email-verification message for the user of the current session, then redirects with 303
 * See Other to the request-verification page. It first reads the session and fails early when
 * there is none. Inside GodMode.eval and a DAO transaction it sends only if the email submitted in
 * the form still equals the profile email.
 */
package jetbrains.jetpass.oauth.interactive

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.FormParam
import javax.ws.rs.POST
import javax.ws.rs.core.Context
import javax.ws.rs.core.Response

import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.daoTransaction
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.oauth2.server.UserSession
import jetbrains.jetpass.oauth2.server.build
import jetbrains.jetpass.oauth2.server.copyParams
import jetbrains.jetpass.oauth2.server.getAuthParameters
import jetbrains.jetpass.oauth2.server.getUserSession
import jetbrains.jetpass.service.api.FrontendURLProvider
import jetbrains.jetpass.spring.SpringUtils

class VerifyEmailSubresource {

    val urlProvider: FrontendURLProvider by SpringUtils.bean()
    val daoContainer: JetPassDAOContainer by SpringUtils.bean()

    @POST
    fun post(@Context request: HttpServletRequest,
             @FormParam("email") expectedEmail: String?): Response {
        // The session is read inside legacyTransactional before any other work.
        val session: UserSession? = legacyTransactional {
            val session = request.getUserSession(false)
            session
        }
        // With no session, an emailVerificationFailed error is returned that points at the
        // request-verification URL with the request's auth parameters.
        if (session == null) {
            return AuthError.emailVerificationFailed().failed(
                urlProvider.requestEmailVerificationURL,
                request.getAuthParameters()
            )
        }
        // Built once, this URL is both the target passed to GodMode.eval and the redirect
        // location.
        val emailVerificationURL = urlProvider.requestEmailVerificationURL.build {
            copyParams(request.getAuthParameters())
        }
        return GodMode.eval("Send verification email", emailVerificationURL, request) {
            daoContainer.daoTransaction {
                val actualEmail = session.user.profile?.email
                if (actualEmail?.email != expectedEmail) {
                    AuthError.verifiedEmailHasChanged().failed(
                        urlProvider.requestEmailVerificationURL,
                        request.getAuthParameters()
                    )
                } else {
                    actualEmail?.sendVerification()
                    Response.seeOther(emailVerificationURL).build()
                }
            }
        }
    }
}
