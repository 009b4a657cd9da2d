/*
 * Handles the password-restore flow as a JAX-RS subresource: one POST emails a restore code, the
 * other uses that code to set a new password. Both handlers run their work inside GodMode.eval and
 * a DAO transaction. The FrontendURLProvider builds the link that is mailed and the restore-code
 * URL passed to GodMode.eval when resetting. The code from the mailed link is what the reset
 * handler later looks up to find the token.
 */
package jetbrains.jetpass.oauth.interactive

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.BeanParam
import javax.ws.rs.FormParam
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.core.Context
import javax.ws.rs.core.Response
import javax.ws.rs.core.UriBuilder

import jetbrains.jetpass.auth.module.core.dnq.xd.XdCoreAuthModule
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.daoTransaction
import jetbrains.jetpass.oauth2.server.copyParams
import jetbrains.jetpass.oauth2.server.getAuthParameters
import jetbrains.jetpass.rest.api.resource.daoAction
import jetbrains.jetpass.service.api.FrontendURLProvider
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.dnq.XdPasswordRestoreToken
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.jetpass.userManagement.persistence.dnq.XdService

import org.apache.commons.lang.StringUtils

class RestorePasswordSubresource {

    val urlProvider: FrontendURLProvider by SpringUtils.bean()
    val daoContainer: JetPassDAOContainer by SpringUtils.bean()

    @POST
    @Produces("application/json;charset=UTF-8")
    fun requestRestoreEmail(email: String, @Context request: HttpServletRequest): Response {
        return daoAction {
            GodMode.eval {
                daoContainer.daoTransaction {
                    // The check runs first inside the transaction, so when restore is disabled the
                    // DataAccessException is thrown before any token is created or mail is sent.
                    assertPasswordRestoreIsEnabled()
                    val strippedEmail = StringUtils.strip(email, "'\"")
                    val token = XdPasswordRestoreToken.createToken(strippedEmail)
                    val clientId = request.getParameter("client_id")
                    // When XdService.resolve returns null for the client_id parameter, the mail is
                    // sent on behalf of the root service.
                    val service = XdService.resolve(clientId) ?: XdRoots.rootService
                    // The link is the frontend restore-code URL for this token's code, with the
                    // request's auth parameters appended.
                    val restoreURL = UriBuilder.fromUri(urlProvider.getRestoreCodeUrl(token.code)).copyParams(request.getAuthParameters()).build()
                    token.sendCode(strippedEmail, service, restoreURL)
                    // Returns 204 No Content.
                    Response.noContent().build()
                }
            }
        }
    }

    @POST
    @Path("/password")
    fun resetPassword(@FormParam("password") password: String,
                      @FormParam("code") code: String,
                      @FormParam("rememberMe") rememberMe: Boolean,
                      @Context request: HttpServletRequest,
                      @BeanParam authUrl: AuthUrlInfo): Response {
        // GodMode.eval gets a label, the restore-code URL for the submitted code and the request.
        return GodMode.eval("Password restore", urlProvider.getRestoreCodeUrl(code), request) {
            daoContainer.daoTransaction {
                val token = XdPasswordRestoreToken.findToken(code)
                // The token is looked up by the submitted code, and success on the restore result
                // receives authUrl and the rememberMe flag.
                token.restorePassword(password).success(authUrl, rememberMe)
            }
        }
    }

    /**
     * Throws a DataAccessException with the code hub-auth-password-restore-disabled when the core
     * auth module has password restore turned off.
     */
    private fun assertPasswordRestoreIsEnabled() {
        if (!XdCoreAuthModule.getInstance().passwordRestoreEnabled)
            throw DataAccessException("Password restore is disabled").apply { code = "hub-auth-password-restore-disabled" }
    }
}
