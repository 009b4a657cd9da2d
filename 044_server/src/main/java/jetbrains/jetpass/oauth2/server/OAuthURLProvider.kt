/*
 * Builds absolute URIs for front-end pages: login, registration, verification, restore, invite,
 * OAuth approval and error, and user profiles. Each one starts from the front-end URL, which comes
 * from a base URL plus either `frontEndURI` or the servlet path. Auth pages then append the auth
 * segment and their own path segments.
 */
package jetbrains.jetpass.oauth2.server

import java.net.URI
import java.net.URL
import javax.ws.rs.core.UriBuilder
import jetbrains.jetpass.core.webr.async.RequestContext
import jetbrains.jetpass.service.api.FrontendURLProvider
import jetbrains.jetpass.userManagement.persistence.UriConcatenator

@Suppress("UNUSED")
class OAuthURLProvider : FrontendURLProvider {
    /**
     * Auth segment appended to the front-end URL; while null, the literal segment "auth" is used
     * instead.
     */
    private var authUrl: URI? = null
    /**
     * Optional path joined to the base URL; while null, the servlet path is used instead.
     */
    var frontEndURI: String? = null

    override fun getAbsoluteFrontEndURL(): URL =
        getAbsoluteFrontEndURL(null)

    override fun getRequestEmailVerificationURL(): URI {
        return UriBuilder.fromUri(getAuthUrl()).path("verification").build()
    }

    override fun getRestoreCodeUrl(code: String): URI {
        return UriBuilder.fromUri(getAuthUrl()).path("restore").path(code).build()
    }

    override fun getInviteURL(code: String, serviceId: String?, userId: String?, baseUrl: String?): URI {
        // A non-null `baseUrl` replaces the current request's base URL, so the invite link is
        // built against that base.
        return UriBuilder.fromUri(getAuthUrl(baseUrl)).path("invite").path(code)
            .q("client_id", serviceId)
            .q("userId", userId)
            .build()
    }

    fun getApprovalUrl(): URI =
        UriBuilder.fromUri(getAuthUrl()).path("oauth").build()

    /**
     * The CSRF key travels as the "csrf" query parameter on the approval page URI.
     */
    override fun redirectApprovalUrl(csrfKey: String): URI {
        return UriBuilder.fromUri(getApprovalUrl())
            .queryParam("csrf", csrfKey)
            .build()
    }

    override fun getLoginUrl(): URI {
        return UriBuilder.fromUri(getAuthUrl()).path("login").build()
    }

    override fun getRegisterUrl(): URI =
        UriBuilder.fromUri(getAuthUrl()).path("register").build()

    override fun getErrorUrl(): URI =
        UriBuilder.fromUri(getAuthUrl()).path("oauth").path("error").build()

    override fun getProfileURL(userId: String): URL {
        // Profile links hang off the front-end URL directly, not off the auth segment.
        return UriBuilder.fromUri(getAbsoluteFrontEndURL().toURI()).path("users").path(userId).build().toURL()
    }

    private fun getAuthUrl(baseUrl: String?): URI {
        return UriConcatenator.concat(getAbsoluteFrontEndURL(baseUrl).toString(), authUrl?.toASCIIString() ?: "auth")
    }

    private fun getAbsoluteFrontEndURL(baseUrl: String?): URL {
        // With no override, the base URL comes from `RequestContext`.
        val hubBaseURL = baseUrl ?: RequestContext.getBaseURL()

        // Without a configured front-end URI the servlet path is used, minus the REST API suffix
        val frontEndURL = frontEndURI?.let {
            UriConcatenator.concat(hubBaseURL, it).toString()
        } ?: (hubBaseURL + RequestContext.getServletPath().removeSuffix("/api/rest"))

        // The `URL` constructor throws `MalformedURLException` if the assembled string is not a
        // valid URL.
        return URL(UriConcatenator.stripSlash(frontEndURL))
    }

    fun setAuthUrl(authUrl: URI) {
        this.authUrl = authUrl
    }

    /**
     * Resolves against `RequestContext`'s base URL because no override is passed.
     */
    fun getAuthUrl(): URI {
        return getAuthUrl(null)
    }
}
