/*
 * Reads and writes the CASTGC authentication cookie. The request extension finds the cookie by
 * name and URL-decodes its value. The response-builder extensions write raw Set-Cookie headers
 * built with NewCookieExt and the request's secure flag. Every write or removal adds two headers:
 * one for the oauth2 path under the current context and servlet path, and one for the same path
 * with the first "api/" removed.
 */
package jetbrains.jetpass.oauth2.server

import javax.servlet.http.Cookie
import javax.servlet.http.HttpServletRequest
import javax.ws.rs.core.Response

import jetbrains.jetpass.core.webr.async.RequestContext

private const val AUTH_COOKIE_NAME = "CASTGC"
private const val SET_COOKIE_HEADER = "Set-Cookie"
private const val OAUTH2_COOKIE_PATH = "/oauth2"

/**
 * Null when the request has no cookies at all or none named CASTGC.
 */
val HttpServletRequest.cookie: String? get() = findCookie(AUTH_COOKIE_NAME)?.value?.urlDecode()

private fun HttpServletRequest.findCookie(name: String): Cookie? =
    cookies?.firstOrNull { it.name == name }

fun Response.ResponseBuilder.setCookieData(info: CookieHandler.CookieData, value: String): Response.ResponseBuilder {
    return cookie(AUTH_COOKIE_NAME, value, info.maxAge.seconds)
}

fun Response.ResponseBuilder.removeAuthCookie(): Response.ResponseBuilder {
    // Removal sends an empty value with NewCookieExt.REMOVE_COOKIE as the max age, on both paths.
    return cookie(AUTH_COOKIE_NAME, null, NewCookieExt.REMOVE_COOKIE)
}

// Sets the cookie both for the API path and for the same path without "api/".
private fun Response.ResponseBuilder.cookie(name: String, value: String?, maxAgeInSeconds: Int): Response.ResponseBuilder {
    val oauth2authURI = RequestContext.getContextPath() + RequestContext.getServletPath() + OAUTH2_COOKIE_PATH
    // Null and empty values both become an empty cookie value.
    val cookieValue = if (value.isNullOrEmpty()) "" else value
    header(
        SET_COOKIE_HEADER,
        NewCookieExt(
            name,
            cookieValue,
            oauth2authURI,
            maxAgeInSeconds,
            RequestContext.isSecure(),
            true
        ).toString()
    )

    // Example: "/hub" + "/api/rest" + "/oauth2" gives "/hub/api/rest/oauth2", which becomes
    // "/hub/rest/oauth2". The regex is not anchored, so it removes the first "api/" wherever it
    // occurs.
    val oauth2authURIWithoutAPI = "api/".toRegex().replaceFirst(oauth2authURI, "")
    return header(
        SET_COOKIE_HEADER,
        NewCookieExt(
            name,
            cookieValue,
            oauth2authURIWithoutAPI,
            maxAgeInSeconds,
            RequestContext.isSecure(),
            true
        ).toString()
    )
}
