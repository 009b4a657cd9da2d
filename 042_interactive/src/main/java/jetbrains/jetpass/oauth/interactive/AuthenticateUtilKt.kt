/*
 * Builds the HTTP responses and JSON models used by the interactive login pages. Successful logins
 * become 303 See Other redirects that set an encoded session cookie. Failures become redirects to
 * the login, register or error page, with the error code and messages carried as query parameters.
 * Login form settings gather service, URL, module and email verification data inside a legacy
 * transaction. Request helpers read the client id, user agent, remote address, user session and
 * certificate header from the servlet request.
 */
package jetbrains.jetpass.oauth.interactive

import com.intellij.hub.auth.request.AuthRequestParameter.RequestCredentials
import java.net.URI
import javax.servlet.http.HttpServletRequest
import javax.ws.rs.core.Response
import javax.ws.rs.core.UriBuilder
import jetbrains.jetpass.api.authority.module.LoginContext
import jetbrains.jetpass.auth.module.dnq.authentication.AuthUrl
import jetbrains.jetpass.auth.module.dnq.authentication.CertificateCredentials
import jetbrains.jetpass.auth.module.dnq.authentication.ServletRequestCredentials.Companion.USER_AGENT_HEADER
import jetbrains.jetpass.auth.module.dnq.ui.json.AuthModuleJSON
import jetbrains.jetpass.core.lang.Try
import jetbrains.jetpass.core.store.OneTimeStore
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.oauth2.server.ApproveAction
import jetbrains.jetpass.oauth2.server.CookieHandler.CookieData
import jetbrains.jetpass.oauth2.server.CookieHandler.Companion.GUEST_SECRET
import jetbrains.jetpass.oauth2.server.CookieHandler.Companion.getEncoder
import jetbrains.jetpass.oauth2.server.PersistentMaxAgeInfo
import jetbrains.jetpass.oauth2.server.copyParams
import jetbrains.jetpass.oauth2.server.getUserSession
import jetbrains.jetpass.oauth2.server.q
import jetbrains.jetpass.oauth2.server.setCookieData
import jetbrains.jetpass.rest.common.deserializeCertificateHeader
import jetbrains.jetpass.service.api.FrontendURLProvider
import jetbrains.jetpass.service.api.JetPassMainApp
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdGuestUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdPasswordRestoreToken
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query
import kotlinx.dnq.query.sortedBy
import org.joda.time.DateTime
import org.joda.time.Hours

private val urlProvider: FrontendURLProvider by SpringUtils.bean()
private val jetPass: JetPassMainApp by SpringUtils.bean()

/**
 * Sends the user to authUrl's OAuth2 auth endpoint; URI.create throws IllegalArgumentException if
 * that string is not a valid URI.
 */
fun XdBaseUserDetails.success(authUrl: AuthUrl, rememberMe: Boolean) =
    success(URI.create(authUrl.oAuth2AuthEndpoint), rememberMe)

/**
 * Adding the pair replaces any userId already in authParameters. A restore token is then created
 * and the browser is redirected to the restore-code page with every parameter copied into the
 * query.
 */
fun XdBaseUserDetails.changePassword(authParameters: Map<String, String?>): Response =
    (authParameters + ("userId" to user.uuid)).let {
        // The token expires one hour after creation; the email argument is null when the user has
        // no email.
        val restoreCode = XdPasswordRestoreToken.createToken(user, this, email?.email, DateTime.now().plus(Hours.ONE), false)
        Response.seeOther(UriBuilder.fromUri(urlProvider.getRestoreCodeUrl(restoreCode.code)).copyParams(it).build())
    }.build()

/**
 * The first CookieData flag is the negation of rememberMe, while guests always get true. The
 * cookie value is a freshly generated secret encoded with the encoder picked for this data.
 */
fun XdBaseUserDetails.success(redirectTo: URI, rememberMe: Boolean): Response {
    val data = CookieData(!rememberMe, uuid, PersistentMaxAgeInfo())
    return Response.seeOther(redirectTo).setCookieData(
            data,
            getEncoder(data).encode(generateSecret())
    ).build()
}

fun XdGuestUser.successGuest(authUrl: AuthUrl): Response {
    // For an AuthUrlInfo, its parameters are copied into a new LinkedHashMap, so the original map
    // is left untouched, and request_credentials is set to SKIP. If withParameters returns null,
    // the unchanged authUrl is used.
    val data = CookieData(true, uuid, PersistentMaxAgeInfo())
    // Guests go on to the auth endpoint without being asked for credentials
    return Response.seeOther(URI.create(when (authUrl) {
        is AuthUrlInfo ->  authUrl
                .withParameters(LinkedHashMap(authUrl.paramsMap).apply { put("request_credentials", RequestCredentials.SKIP.name) })
                ?: authUrl
        else ->  authUrl
    }.oAuth2AuthEndpoint)).setCookieData(
            data,
            getEncoder(data).encode(GUEST_SECRET)
    ).build()
}

/**
 * loginFailed and registerFailed differ only in the page the user is sent back to.
 */
fun AuthError.loginFailed(authParameters: Map<String, String>): Response = failed(urlProvider.loginUrl, authParameters)
fun AuthError.registerFailed(authParameters: Map<String, String>): Response = failed(urlProvider.registerUrl, authParameters)
/**
 * Drops the auth parameters; only the error code and developer message reach the error page.
 */
fun AuthError.fatal(): Response = Response.seeOther(
        UriBuilder.fromUri(urlProvider.errorUrl)
                .q("error", code)
                .q("error_description", developerMessage)
                .build()
).build()

/**
 * Query parameters are added in this order: the auth parameters, the params entries prefixed with
 * msg_ (for example key field becomes msg_field), the optional messages_token, then message and
 * developer_message.
 */
fun AuthError.failed(url: URI, authParameters: Map<String, String>): Response {
    return Response.seeOther(UriBuilder.fromUri(url)
            .copyParams(authParameters)
            .apply {
                params?.map { param -> "msg_${param.key}" to param.value }
                        ?.toMap()?.let { copyParams(it) }
                messagesToken?.let { q("messages_token", it) }
            }
            .q("message", code)
            .q("developer_message", developerMessage)
            .build()
    ).build()
}

/**
 * getHeader and getParameter return null when the header or client_id is absent, and those nulls
 * go into the context as they are.
 */
fun HttpServletRequest.toLoginContext(): LoginContext = LoginContext.Basic(
            remoteAddr,
            getHeader(USER_AGENT_HEADER),
            getParameter("client_id")
    )
/**
 * Runs in a legacy transaction because it reads persisted services, modules, the guest user and
 * the session user.
 */
fun HttpServletRequest.getLoginFormSettings(authUrl: AuthUrl): LoginFormSettingsJSON = legacyTransactional {
    // A missing client_id, or one that resolve cannot match, falls back to the root service.
    val clientService = XdService.resolve(getParameter("client_id")) ?: XdRoots.rootService
    LoginFormSettingsJSON().apply {
        serviceName = clientService.name
        iconUrl = clientService.iconURI
        passwordLoginUrl = authUrl.passwordLoginURL
        registerUrl = authUrl.registerURL
        emailVerification = getEmailVerification(authUrl)
        restoreUrl = authUrl.passwordRestoreURL
        restoreCodeUrl = authUrl.passwordRestoreCodeURL
        inviteUrl = authUrl.inviteURL
        // The guest link is hidden only when a guest user exists and is banned; with no guest user
        // the URL is still offered.
        guestLoginUrl = if (XdRoots.guest?.banned == true) null else authUrl.guestLoginURL
        // Exact, case-sensitive name match; any other service gets false.
        loginOnly = clientService.applicationName == "Hub Exporter"
        modules = getAuthModules(authUrl)
        frontEndUrl = urlProvider.absoluteFrontEndURL.toString()
        certificateLoginUrl = certificateLoginUrl(authUrl)
    }
}

// Offered only when some module accepts certificates and the request carries a readable certificate header
private fun HttpServletRequest.certificateLoginUrl(authUrl: AuthUrl): String? {
    if (!XdAuthModule.all().asSequence().any { it.isApplicable(CertificateCredentials::class.java) }) return null
    // Try captures any exception thrown while parsing the header, so a missing or malformed header
    // yields null instead of an error.
    if (Try.compute { deserializeCertificateHeader() } is Try.Failure) return null
    return authUrl.certificateLoginURL
}

/**
 * Only modules not marked disabled are kept, ordered by ordinal; modules whose descriptor is null
 * are dropped.
 */
private fun getAuthModules(authUrl: AuthUrl): List<AuthModuleJSON> = XdAuthModule.all()
        .query(XdAuthModule::disabled ne true)
        .sortedBy(XdAuthModule::ordinal)
        .asSequence()
        .map { authModule ->
            authModule.getAuthModuleDescriptor(authUrl)
        }.filterNotNull().toList()

/**
 * Returns null when there is no user session. email and sent stay unset when the profile or its
 * email is null.
 */
private fun HttpServletRequest.getEmailVerification(authUrl: AuthUrl): EmailVerificationJSON? = getUserSession(false)?.let { userSession ->
    EmailVerificationJSON().apply {
        url = authUrl.emailVerificationURL
        val profile = userSession.user.profile
        profile?.email?.let {
            email = it.email
            sent = profile.isEmailVerificationMessageSent
        }
    }
}

/**
 * csrf is the value returned when this action is stored, so each call adds a new entry to the
 * store.
 */
fun ApproveAction.getOAuthData(store: OneTimeStore<ApproveAction>, authUrl: AuthUrl) = OauthDataJSON().apply {
    client = this@getOAuthData.client.getServiceInfo()
    scope = this@getOAuthData.scope.map { it.getServiceInfo() }
    approveUrl = authUrl.approvalURL
    csrf = store.put(this@getOAuthData)
}

/**
 * description is filled from applicationName, and url is null when homeUrl is null.
 */
private fun XdService.getServiceInfo() = ServiceInfoJSON().apply {
    name = this@getServiceInfo.name
    description = this@getServiceInfo.applicationName
    icon = this@getServiceInfo.iconURI
    url = this@getServiceInfo.homeUrl?.toString()
}
