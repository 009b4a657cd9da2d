/*
 * Builds absolute URLs for the OAuth 2 and interactive login endpoints from the request's base
 * URI, as an AuthUrl. The private helpers oauth2Interactive and oauth2 put the resource path and
 * then the member path onto the base URI builder. addParamsAndBuild then attaches paramsMap and
 * encodes the result as ASCII. The federated return URL and the approval URL skip paramsMap.
 * withParameters returns a copy bound to the same UriInfo but with another parameter map.
 */
package jetbrains.jetpass.oauth.interactive

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.core.Context
import javax.ws.rs.core.UriBuilder
import javax.ws.rs.core.UriInfo
import jetbrains.jetpass.auth.module.dnq.authentication.AuthUrl
import jetbrains.jetpass.oauth2.server.Oauth2Resource
import jetbrains.jetpass.oauth2.server.getAuthParameters
import jetbrains.jetpass.service.api.FrontendURLProvider
import jetbrains.jetpass.spring.SpringUtils
import kotlin.reflect.KFunction
import kotlin.reflect.KProperty

/**
 * Within this file, only getFrontEndLoginURL reads this bean.
 */
private val urlProvider: FrontendURLProvider by SpringUtils.bean()

class AuthUrlInfo(val info: UriInfo,
                  val paramsMap: Map<String, String>) : AuthUrl {
    // This constructor lets JAX-RS build the object as a bean parameter, as the approval GET does.
    // It takes the auth parameters from the servlet request via getAuthParameters.
    constructor(@Context info: UriInfo,
                @Context request: HttpServletRequest) : this(info, request.getAuthParameters())

    override fun getOAuth2AuthEndpoint(): String = addParamsAndBuild(oauth2(Oauth2Resource::auth))

    override fun withParameters(params: Map<String, String>): AuthUrlInfo = AuthUrlInfo(info, params)

    // moduleId fills a template variable in the startFederated path, so it goes to build as a
    // vararg.
    override fun getFederatedStartURL(moduleId: String): String = addParamsAndBuild(login().path(LoginSubresource::startFederated), moduleId)
    // Unlike the start URL, this return URL is built without paramsMap.
    override fun getFederatedReturnURL(moduleId: String): String = login().path(LoginSubresource::getFederatedLand).build(moduleId).toASCIIString()

    override fun getBuilder(): UriBuilder = info.baseUriBuilder

    override fun getGuestLoginURL(): String = addParamsAndBuild(login().path(LoginSubresource::getGuest))

    override fun getPasswordLoginURL(): String = addParamsAndBuild(login())

    override fun getApprovalURL(): String = oauth2Interactive(Oauth2InteractiveResource::approval).build().toASCIIString()

    private fun login(): UriBuilder = oauth2Interactive(Oauth2InteractiveResource::login)

    override fun getRegisterURL(): String = addParamsAndBuild(oauth2Interactive(Oauth2InteractiveResource::register))

    override fun getEmailVerificationURL(): String = addParamsAndBuild(oauth2Interactive(Oauth2InteractiveResource::verifyEmail))

    override fun getPasswordRestoreURL(): String = addParamsAndBuild(restore())

    override fun getPasswordRestoreCodeURL(): String = addParamsAndBuild(restore().path(RestorePasswordSubresource::resetPassword))

    private fun restore(): UriBuilder = oauth2Interactive(Oauth2InteractiveResource::restore)

    override fun getInviteURL(): String = addParamsAndBuild(oauth2Interactive(Oauth2InteractiveResource::invite))

    override fun getCertificateLoginURL(): String = addParamsAndBuild(login().path(LoginSubresource::certificateLogin))

    // This URL starts from the configured frontend login URL rather than the request's base URI,
    // but it still carries paramsMap.
    override fun getFrontEndLoginURL(): String = addParamsAndBuild(UriBuilder.fromUri(urlProvider.loginUrl))

    // Each value in params fills a path template variable in order, and callers without a template
    // pass none. toASCIIString percent-encodes any non-ASCII characters in the result.
    private fun addParamsAndBuild(builder: UriBuilder, vararg params: Any?): String =
            builder
                    .queryMatrixParam(paramsMap)
                    .build(*params).toASCIIString()

    // The class-level path of Oauth2InteractiveResource is appended first, then the path tied to
    // the given property.
    private fun oauth2Interactive(property: KProperty<*>): UriBuilder =
            info
                    .baseUriBuilder
                    .path(Oauth2InteractiveResource::class.java)
                    .path(Oauth2InteractiveResource::class, property)

    // This works like oauth2Interactive, but it uses Oauth2Resource and takes a method reference
    // instead of a property.
    private fun oauth2(kMethod: KFunction<*>): UriBuilder =
            info
                    .baseUriBuilder
                    .path(Oauth2Resource::class.java)
                    .path(Oauth2Resource::class, kMethod)
}
