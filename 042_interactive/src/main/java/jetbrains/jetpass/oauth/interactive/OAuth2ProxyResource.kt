/*
 * Provides a single JAX-RS root resource under /oauth2 that, unlike the login sub-resource, is
 * reachable directly and hands a module id, rememberMe flag and bound AuthUrl to
 * FederatedAuthenticationUtil.
 */
package jetbrains.jetpass.oauth.interactive

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.BeanParam
import javax.ws.rs.GET
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.Context
import javax.ws.rs.core.Response

import jetbrains.jetpass.auth.module.dnq.authentication.AuthUrl

/**
 * Starts federated authentication with the given auth module in proxy mode.
 */
@Path("/oauth2")
@Produces("application/json;charset=UTF-8")
class OAuth2ProxyResource {

    @GET
    @Path("/{module}/proxy")
    fun proxyAuthModuleToken(@PathParam("module") module: String,
                             @QueryParam("rememberMe") rememberMe: Boolean,
                             @Context request: HttpServletRequest,
                             @BeanParam info: AuthUrlInfo): Response {
        // The true flag is the only difference from LoginSubresource.startFederated, which passes
        // false.
        return FederatedAuthenticationUtil.startFederatedAuthentication(
                module, request, info as AuthUrl, rememberMe, true)
    }
}
