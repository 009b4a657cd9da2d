package jetbrains.jetpass.oauth.interactive

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.BeanParam
import javax.ws.rs.FormParam
import javax.ws.rs.POST
import javax.ws.rs.core.Context
import javax.ws.rs.core.Response

import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.daoTransaction
import jetbrains.jetpass.service.api.FrontendURLProvider
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.dnq.XdPasswordRestoreToken

/**
 * Accepting an invitation: the invited user comes with the code mailed to the address, sets a
 * password and is logged in; the code also proves the address is the user's. An unknown or
 * expired code sends the user back to the invitation page with the error.
 */
class InviteSubresource {
    val urlProvider: FrontendURLProvider by SpringUtils.bean()
    val daoContainer: JetPassDAOContainer by SpringUtils.bean()

    @POST
    fun accept(@FormParam("code") code: String,
               @FormParam("password") password: String,
               @FormParam("rememberMe") rememberMe: Boolean,
               @Context request: HttpServletRequest,
               @BeanParam authUrl: AuthUrlInfo): Response {
        val inviteUrl = urlProvider.getInviteURL(code, request.getParameter("client_id"), request.getParameter("userId"), null)
        return GodMode.eval("Invitation accept", inviteUrl, request) {
            daoContainer.daoTransaction {
                val token = XdPasswordRestoreToken.findToken(code)
                token.restorePassword(password).success(authUrl, rememberMe)
            }
        }
    }
}
