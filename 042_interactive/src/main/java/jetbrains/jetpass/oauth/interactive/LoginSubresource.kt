/*
 * Exposes the interactive login endpoints as a JAX-RS sub-resource: form login, guest login,
 * client-certificate login, federated start and landing, plus read-only settings and message
 * lookups. Each method binds request data, including an AuthUrlInfo bean cast to AuthUrl, and
 * hands off to LoginActions, FederatedAuthenticationUtil or a request extension, keeping no state
 * of its own.
 */
package jetbrains.jetpass.oauth.interactive

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.BeanParam
import javax.ws.rs.FormParam
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.Context
import javax.ws.rs.core.Response

import jetbrains.jetpass.auth.module.dnq.authentication.AuthUrl
import jetbrains.jetpass.rest.dto.ErrorJSON

class LoginSubresource {
    @GET
    @Path("/settings")
    @Produces("application/json;charset=UTF-8")
    fun getSettings(@Context request: HttpServletRequest, @BeanParam info: AuthUrlInfo): LoginFormSettingsJSON {
        return request.getLoginFormSettings(info as AuthUrl)
    }

    /**
     * Handles POST on the sub-resource root; reCaptchaResponse is nullable because that form field
     * may be absent, while a missing rememberMe value binds as false.
     */
    @POST
    fun post(@FormParam("username") username: String,
             @FormParam("password") password: String,
             @FormParam("rememberMe") rememberMe: Boolean,
             @FormParam("g-recaptcha-response") reCaptchaResponse: String?,
             @Context request: HttpServletRequest,
             @BeanParam authUrl: AuthUrlInfo): Response {
        return LoginActions.login(request, username, password, rememberMe, reCaptchaResponse, authUrl as AuthUrl)
    }

    @GET
    @Path("/messages")
    @Produces("application/json;charset=UTF-8")
    fun getMessages(@QueryParam("token") token: String): List<ErrorJSON> {
        return LoginActions.getMessages(token)
    }

    @GET
    @Path("/guest")
    fun getGuest(@Context request: HttpServletRequest,
                 @BeanParam info: AuthUrlInfo): Response {
        return LoginActions.loginGuest(request, info as AuthUrl)
    }
    /**
     * The trailing false selects non-proxy mode; OAuth2ProxyResource calls the same starter with
     * true.
     */
    @GET
    @Path("/{module}/start")
    fun startFederated(@PathParam("module") module: String,
                       @QueryParam("rememberMe") rememberMe: Boolean,
                       @Context request: HttpServletRequest,
                       @BeanParam info: AuthUrlInfo): Response {
        return FederatedAuthenticationUtil.startFederatedAuthentication(
                module, request, info as AuthUrl, rememberMe, false)
    }

    @GET
    @Path("/{module}/land")
    fun getFederatedLand(@PathParam("module") module: String,
                         @Context request: HttpServletRequest,
                         @BeanParam authUrl: AuthUrlInfo): Response {
        return FederatedAuthenticationUtil.landFederatedAuthentication(module, request, authUrl as AuthUrl)
    }

    /**
     * Mirrors the GET landing handler so the module can come back to /{module}/land with either
     * method and reach identical processing.
     */
    @POST
    @Path("/{module}/land")
    fun postFederatedLand(@PathParam("module") module: String,
                          @Context request: HttpServletRequest,
                          @BeanParam authUrl: AuthUrlInfo): Response {
            return FederatedAuthenticationUtil.landFederatedAuthentication(module, request, authUrl as AuthUrl)
    }


    @POST
    @Path("/certificate")
    fun certificateLogin(@Context request: HttpServletRequest,
                         @BeanParam authUrl: AuthUrlInfo): Response {
        return LoginActions.certificate(request, authUrl as AuthUrl)
    }
}
