/*
 * Serves the OAuth 2.0 and OpenID Connect endpoints under /oauth2 through JAX-RS. Authorization
 * and token requests go to handler objects created per call. For /token, the form body is first
 * wrapped into the servlet request so those handlers can read its fields as parameters, and
 * grant_type picks the handler. Key, target and discovery endpoints return data from the signing
 * key, the main app or the OpenID configuration builder. The two userinfo methods share one path:
 * it reads the caller from the security context held by OAuthResourceFilter and looks the user up
 * by uuid.
 */
package jetbrains.jetpass.oauth2.server

import com.intellij.hub.auth.openidConnect.JsonWebKeySet

import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletRequestWrapper
import javax.ws.rs.BadRequestException
import javax.ws.rs.Consumes
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.Context
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.MultivaluedMap
import javax.ws.rs.core.Response
import javax.ws.rs.core.UriInfo

import jetbrains.jetpass.api.authority.AuthorityHolder
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.oauth2.rest.security.OAuth
import jetbrains.jetpass.oauth2.rest.security.OAuthResourceFilter
import jetbrains.jetpass.oauth2.rest.security.SecurityContext
import jetbrains.jetpass.rest.common.Transactional
import jetbrains.jetpass.rest.dto.TokenInfoJSON
import jetbrains.jetpass.service.api.JetPassMainApp
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.oauth.XdKey

import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull

@Path("/oauth2")
@Transactional
class Oauth2Resource {

    /**
     * Resolved through the SpringUtils.bean() delegate, not by the JAX-RS runtime; only getTarget
     * reads it.
     */
    val jetPass: JetPassMainApp by SpringUtils.bean()

    @GET
    @Path("/auth")
    @Produces(MediaType.TEXT_HTML + ";charset=UTF-8")
    fun auth(@QueryParam("response_type") responseType: String?, @Context request: HttpServletRequest): Response {
        return AuthHandler().handle(request)
    }

    @POST
    @Path("/token")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
    fun token(form: MultivaluedMap<String, String>, @Context servletRequest: HttpServletRequest): Response {
        // The handlers read the form's fields as request parameters (Jersey has taken the body).
        val request = FormParametersRequest(servletRequest, form)
        // A missing grant_type gives null from getFirst and falls to UnsupportedTokenHandler, as
        // does any unknown value such as "implicit".
        when (form.getFirst("grant_type")) {
            "refresh_token" -> return RefreshTokenHandler().handle(request)
            "client_credentials" -> return ClientTokenHandler().handle(request)
            "password" -> return ResourceOwnerTokenHandler().handle(request)
            "authorization_code" -> return AuthorizationCodeTokenHandler().handle(request)
            else -> return UnsupportedTokenHandler().handle(request)
        }
    }

    @GET
    @Path("/target")
    @Produces(MediaType.TEXT_PLAIN + ";charset=UTF-8")
    fun getTarget() : String {
        return jetPass.defaultServiceID
    }

    @GET
    @Path("/key")
    @Produces(MediaType.TEXT_PLAIN + ";charset=UTF-8")
    fun getKey(): String {
        // Joins the key version and the base64 public key with a dot, so version 3 yields "3."
        // followed by the key text.
        return  "${XdKey.dsaKey.version}.${XdKey.dsaKey.publicKeyB64String}"
    }

    /**
     * The returned key set always holds exactly one key, the one built by getJsonWebPublicKey.
     */
    @GET
    @Path("/keys")
    @Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
    fun getKeys(): Response = Response.ok(JsonWebKeySet(listOf(getJsonWebPublicKey())).toJsonString()).build()

    @GET
    @Path("/token/info")
    @Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
    fun getTokenInfo(@Context request: HttpServletRequest) : TokenInfoJSON {
        // Delegates to the package-level function, not to this member.
        return request.tokenInfo
    }

    @OAuth
    @GET
    @Path("/userinfo")
    @Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
    fun getUserInfoGET(): Response = doGetUserInfo()

    @OAuth
    @POST
    @Path("/userinfo")
    @Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
    fun getUserInfoPOST(): Response = doGetUserInfo()

    private fun doGetUserInfo(): Response {
        val securityContext: SecurityContext? = OAuthResourceFilter.securityContext
        // Each !! throws NullPointerException if the filter's context or its authority holder is
        // null.
        val authHolder: AuthorityHolder = securityContext!!.authorityHolder!!
        if (authHolder is User) {
            // The holder's id is matched against the stored user's uuid; no match gives a 404
            // through NotFoundException.
            val user: XdBaseUser = XdBaseUser.all().firstOrNull(XdBaseUser::uuid eq authHolder.id) ?: throw NotFoundException("User ${authHolder.id} is not found")
            return Response.ok(getUserInfo(user).toJsonString()).build()
        }
        // Holders that are not a User, even when authenticated, get a 400.
        throw BadRequestException("The authority holder is not a user")
    }

    @GET
    @Path("/.well-known/openid-configuration")
    @Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
    fun getOpenIDConfiguration(@Context uriInfo: UriInfo): Response {
        return Response.ok(getOpenIDConnectConfiguration(uriInfo).toJsonString()).build()
    }
}

/** The request with the fields of its form body as parameters too, after those of its query. */
private class FormParametersRequest(request: HttpServletRequest, private val form: MultivaluedMap<String, String>) : HttpServletRequestWrapper(request) {
    /**
     * Query parameters win: with ?scope=a and a body of scope=b this returns "a". Only
     * getParameter is overridden, so getParameterValues and getParameterMap still ignore the form.
     */
    override fun getParameter(name: String): String? = super.getParameter(name) ?: form.getFirst(name)
}
