/*
 * Helpers for the OAuth2 server that URL-encode and decode query strings, turn access tokens and
 * errors into JSON or parameter maps, read the user session from a request cookie and build error
 * redirect URLs. getUserSession picks the cookie-decoding secret by whether the cookie's details
 * UUID is the guest's, then rejects banned, disallowed, undecodable or expired sessions. Error
 * redirects join the error page URL, resolved from Spring through urlProvider, with the error's
 * parameter map.
 */
package jetbrains.jetpass.oauth2.server

import com.intellij.hub.auth.oauth2.token.AccessToken
import com.intellij.hub.auth.oauth2.token.RefreshToken
import com.intellij.hub.core.Error
import java.io.UnsupportedEncodingException
import java.net.URI
import java.net.URISyntaxException
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Date
import javax.servlet.http.HttpServletRequest
import javax.ws.rs.core.UriBuilder
import jetbrains.jetpass.rest.dto.AccessTokenJSON
import jetbrains.jetpass.service.api.FrontendURLProvider
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import mu.KotlinLogging

private val logger = KotlinLogging.logger("OAuthUtil")

/**
 * getAuthParameters copies only these request parameters and drops all others.
 */
private val PASSED_AUTH_PARAMETERS = setOf("response_type",
    "client_id",
    "redirect_uri",
    "scope",
    "state",
    "access_type",
    "nonce")

/**
 * Only values are encoded, not keys, and a non-null state goes last: mapOf("code" to "a b") with
 * state "x" gives "code=a+b&state=x". If the map already has a "state" entry, both appear.
 */
fun Map<String, String>.asQueryString(state: String?) = this.let { if (state != null) asSequence() + mapOf("state" to state).asSequence() else asSequence() }
        .joinToString("&") { it.key + '=' + it.value.urlEncode() }

/**
 * Java must support UTF-8, so the checked exception is only rethrown as an unchecked one.
 */
fun String.urlEncode(): String = try {
    URLEncoder.encode(this, Charsets.UTF_8.name())
} catch (e: UnsupportedEncodingException) {
    throw RuntimeException(e)
}

fun String.urlDecode(): String = try {
    URLDecoder.decode(this, Charsets.UTF_8.name())
} catch (e: UnsupportedEncodingException) {
    throw RuntimeException(e)
}

/**
 * Each pair splits on its first '=' only, so "a=b=c" gives a to "b=c", and a key with no '=' maps
 * to "". With a repeated key, the last value wins, and a URI with no query gives an empty map.
 */
fun URI.getQueryParameters() =
        rawQuery?.split('&')?.map { it.split('=',limit = 2) }
                ?.map { parts -> parts[0].urlDecode() to parts.getOrElse(1) { "" }.urlDecode() }
                ?.toMap().orEmpty()

/**
 * parseServerAuthority makes a URI whose authority cannot be parsed as a server fail here, and the
 * checked error becomes unchecked.
 */
fun String.toURI(): URI = try {
    URI(this).parseServerAuthority()
} catch (e: URISyntaxException) {
    throw RuntimeException(e)
}

/**
 * Scopes are joined with spaces, and refresh_token is set only when the token is a RefreshToken.
 */
fun AccessToken.toJSON(): AccessTokenJSON {
    val json = AccessTokenJSON()
    json.setAccess_token(encode())
    json.setToken_type(type)
    json.setExpires_in(getTTLSeconds())
    json.setScope(scope.joinToString(" "))
    json.setId_token(data.idToken)
    (this as? RefreshToken)?.let { json.setRefresh_token(it.refreshTokenID) }
    return json
}

/**
 * Unlike toJSON, this leaves out the id token and any refresh token.
 */
fun AccessToken.toParameterMap(): Map<String, String> {
    return mapOf("access_token" to encode(),
            "token_type" to type,
            "expires_in" to getTTLSeconds().toString(),
            "scope" to scope.joinToString(" "))
}

// URLEncoder encodes spaces as '+', the passed parameters use '%20' instead
fun HttpServletRequest.getAuthParameters() =
        PASSED_AUTH_PARAMETERS.mapNotNull { paramName -> getParameter(paramName)?.let { paramValue -> paramName to paramValue.urlEncode().replace("+", "%20") } }.toMap()

fun HttpServletRequest.getUserSession(isGuestAllowed: Boolean): UserSession? {
    val cookie = cookie ?: return null

    val guest = XdRoots.guest
    val decoder = CookieHandler.getDecoder(cookie) ?: return null
    val detailsUUID = decoder.detailsUUID

    var user: XdBaseUser

    val data = if (detailsUUID == guest?.uuid) {
        if (guest.banned || !isGuestAllowed) {
            return null
        }
        user = guest
        // A guest cookie is decoded with a fixed secret, while any other user's cookie uses a
        // secret generated from that user's details.
        decoder.decode(CookieHandler.GUEST_SECRET)
    } else {
        val details = XdBaseUserDetails.resolve(detailsUUID) ?: return null
        val secret = details.generateSecret()
        val data = decoder.decode(secret)
        if (data == null) logger.warn { "Failed to decode cookie data for [${details.user.login}] with details [${details.uuid}]" }
        user = details.user
        data
    }

    if (data == null) return null

    if (data.isExpired) {
        return null
    }

    return UserSession(user, Date(data.issued), data.expiration.toDate())
}

val urlProvider: FrontendURLProvider by SpringUtils.bean()

/**
 * client_id is added to the query only when it is given.
 */
fun Error.getRedirectURL(clientId: String? = null): URI = UriBuilder.fromUri(urlProvider.errorUrl).copyParams(toParameterMap()).let {
    if (clientId != null) it.queryParam("client_id", clientId) else it
}.build()

/**
 * Entries with a null value are left out, so an error with no uri yields only error and
 * error_description.
 */
fun Error.toParameterMap(): Map<String, String> = listOf("error" to error,
        "error_description" to message,
        "error_uri" to uri?.toASCIIString())
        .mapNotNull { pair -> pair.second?.let { pair.first to it } }
        .toMap()
