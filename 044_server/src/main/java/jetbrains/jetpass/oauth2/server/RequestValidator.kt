/*
 * Checks the parameters and client credentials of incoming OAuth 2.0 requests against the stored
 * XdService records. Extension functions on HttpServletRequest read client_id, redirect_uri,
 * response_type, prompt and scope. Client authentication first builds a BasicAuthToken from the
 * header or the form parameters, then matches it to a service by uuid and secret. Scope handling
 * runs in two steps: getScopeParameter splits the raw string, then getScopeServices resolves each
 * entry to services by uuid, or else by applicationName. Failures are raised as
 * OAuthValidationException subtypes, many of them built through the given RequestType.
 */
package jetbrains.jetpass.oauth2.server

import com.intellij.hub.auth.InvalidAuthorizationHeaderException
import com.intellij.hub.auth.InvalidTokenDataException
import com.intellij.hub.auth.InvalidTokenScopeException
import com.intellij.hub.auth.OAuthClientValidationException
import com.intellij.hub.auth.OAuthTokenValidationException
import com.intellij.hub.auth.OAuthValidationException
import com.intellij.hub.auth.basic.BasicAuthToken
import com.intellij.hub.auth.oauth2.token.ScopeUtil
import jetbrains.jetpass.service.api.JetPassMainApp
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.first
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList
import java.util.Calendar
import javax.servlet.http.HttpServletRequest

/**
 * The JetPassMainApp bean is obtained through SpringUtils.bean and is read only by
 * getScopeServices, for its defaultServiceID fallback.
 */
private val jetPass by SpringUtils.bean<JetPassMainApp>()

private const val RESPONSE_TYPE_TOKEN = "token"
private const val RESPONSE_TYPE_ID_TOKEN = "id_token"
private const val RESPONSE_TYPE_CODE = "code"

/**
 * A response_type value may combine several of these, separated by spaces.
 */
private val KNOWN_RESPONSE_TYPES = hashSetOf(RESPONSE_TYPE_TOKEN, RESPONSE_TYPE_ID_TOKEN, RESPONSE_TYPE_CODE)

private const val PROMPT_NONE = "none"
/**
 * "none" is accepted only on its own (see getPromptParameter).
 */
private val KNOWN_PROMPTS = hashSetOf(PROMPT_NONE, "login", "consent", "select_account")

/**
 * Runs of spaces count as one separator, so "code  token" splits into "code" and "token". A
 * leading space still yields an empty first entry, which then fails the known-value checks.
 */
private val SPACE_DELIMITER = Regex(" +")

/**
 * Null and empty values both throw the RequestType's missing-parameter error, so a returned value
 * is always non-empty.
 */
@Throws(OAuthValidationException::class)
fun HttpServletRequest.getRequiredParameter(name: String, requestType: RequestType): String =
    getParameter(name).also { if (it.isNullOrEmpty()) throw requestType.missingParameter(name) }

/**
 * Authenticates the requesting client.
 *
 * @return - The client's [XdService].
 */
@Throws(OAuthValidationException::class)
fun HttpServletRequest.authenticateClientFromHeader(): XdService = getBasicAuthToken().authenticateService()

/**
 * The Authorization header takes precedence. Only when it is absent are the client_id and
 * client_secret parameters used, with a missing secret becoming "", which isValidSecret then
 * judges.
 */
@Throws(OAuthValidationException::class)
fun HttpServletRequest.getBasicAuthToken(): BasicAuthToken =
    getHeader("Authorization")
        ?.let {
            // Both decoding failures are reported as the same invalidAuthHeader error, keeping the
            // cause.
            try {
                BasicAuthToken.decodeHeader(it)
            } catch (e: InvalidAuthorizationHeaderException) {
                throw OAuthTokenValidationException.invalidAuthHeader(e)
            } catch (e: InvalidTokenDataException) {
                throw OAuthTokenValidationException.invalidAuthHeader(e)
            }
        }
        ?: BasicAuthToken(
            getParameter("client_id") ?: throw OAuthTokenValidationException.missingAuthHeader(),
            getParameter("client_secret") ?: ""
        )

/**
 * Tries to authenticate a service against the specified username and password.
 *
 * @return - The service whose secret matches the password.
 */
@Throws(OAuthValidationException::class)
fun BasicAuthToken.authenticateService(): XdService = run {
    // The token's username holds the service uuid and its password holds the service secret.
    val clientServiceId = username
    val clientSecret = password

    // An unknown uuid gives unknownService, while a known uuid with a wrong secret gives
    // invalidServiceSecret.
    XdService.all().firstOrNull(XdService::uuid eq clientServiceId)
        ?.let {
            if (!it.isValidSecret(clientSecret)) {
                throw OAuthTokenValidationException.invalidServiceSecret()
            } else it
        }
        ?: throw OAuthTokenValidationException.unknownService(clientServiceId)
}

/**
 * Authenticates the requesting client.
 *
 * @return - The client's [XdService].
 */
@Throws(OAuthValidationException::class)
fun HttpServletRequest.authenticateClientFromQuery(): XdService {
    // redirect_uri is optional here, but client_id is required and reported as an AUTH request
    // error.
    val redirectUri = getParameter("redirect_uri")
    val clientId = getRequiredParameter("client_id", RequestType.AUTH)

    return XdService.all().firstOrNull(XdService::uuid eq clientId)?.let { client ->
        if (client.redirectURIs.none()) {
            throw OAuthClientValidationException.serviceHasNoRedirectURI(client.name, redirectUri)
        }

        // With no redirect_uri, the client is accepted, because it is already known to have at
        // least one registered URI.
        if (redirectUri.isNullOrEmpty())  {
            client
        } else if (!client.matchesRedirectUri(redirectUri)) {
            // A mismatched URI is recorded with the caller's address and the current time before
            // the request is rejected.
            client.addUntrustedRedirectUri(redirectUri, remoteAddr, Calendar.getInstance())
            throw OAuthClientValidationException.unregisteredRedirectURI(client.name, redirectUri)
        } else client
    } ?: throw OAuthClientValidationException.unknownService(clientId)
}

/**
 * Gets the set of possible redirectURIs for the requesting client.
 *
 * @return - a [List] of [String]s, or null if no possible redirectURIs can be found.
 */
fun HttpServletRequest.getRedirectUris(): List<String>? =
    getParameter("client_id")
        ?.let { clientId ->
            if (clientId.isNotEmpty()) clientId
            else null
        }
        ?.let { clientId ->
            XdService.all().firstOrNull(XdService::uuid eq clientId)?.let {
                // An untrusted service yields null, the same result as a missing or unknown
                // client_id.
                if (!it.trusted) null
                else {
                    val redirectUri = getParameter("redirect_uri")

                    // A given redirect_uri yields a one-element list only if the service matches
                    // it; otherwise the result is null.
                    if (redirectUri != null && redirectUri.isNotEmpty()) {
                        if (it.matchesRedirectUri(redirectUri)) listOf(redirectUri)
                        else null
                    } else {
                        // Without a redirect_uri, every registered URI that is absolute is
                        // returned in ASCII form, and relative ones are dropped.
                        it.allRedirectUris
                            .filter { it.isAbsolute }
                            .map { it.toASCIIString() }
                    }
                }
            }
        }

/**
 * Gets the response_type(s) requested by the client.
 *
 * @return - an immutable [Set] of [String]s representing the client's requested response_type(s).
 * @throws OAuthClientValidationException if the requested response_type(s) were invalid.
 */
fun HttpServletRequest.getResponseTypeParameter(): Set<String> =
    getRequiredParameter("response_type", RequestType.AUTH)
        .let { responseTypeParameter ->
            responseTypeParameter.split(SPACE_DELIMITER).toHashSet()
                .let { responseTypes ->
                    if (responseTypes.isEmpty() || !responseTypes.all { it in KNOWN_RESPONSE_TYPES }) {
                        // For example, "code token" yields {code, token}, while "code foo" is
                        // rejected with the raw parameter value.
                        throw OAuthClientValidationException.invalidResponseType(responseTypeParameter)
                    } else responseTypes
                }
        }

/**
 * Gets the prompt(s) requested by the client.
 *
 * @return - an immutable [Set] of [String]s representing the client's requested prompt(s).
 * @throws OAuthClientValidationException if the requested prompt(s) were invalid.
 */
fun HttpServletRequest.getPromptParameter(): Set<String> =
    getParameter("prompt")
        ?.split(SPACE_DELIMITER)
        ?.toHashSet()
        ?.also { prompts ->
            if (prompts.isEmpty() || (prompts.contains(PROMPT_NONE) && prompts.size != 1)) {
                // An absent prompt yields an empty set, and "none" mixed with other values, such
                // as "none login", is rejected.
                throw OAuthClientValidationException.invalidParameter("prompt")
            }

            // Each remaining value must be one of the four known prompts.
            prompts.forEach {
                if (it !in KNOWN_PROMPTS) {
                    throw OAuthClientValidationException.invalidParameter("prompt")
                }
            }
        }
        ?: emptySet()

/**
 * The raw scope list is resolved into services, with license checks applied only when a user is
 * given.
 */
@Throws(OAuthValidationException::class)
fun HttpServletRequest.getScope(requestType: RequestType, user: XdBaseUser?, required: Boolean): Set<XdService> =
    getScopeParameter(requestType, required).let { scopeParam -> getScopeServices(requestType, scopeParam, user) }

/**
 * Gets the scope associated with a request.
 *
 * @return an immutable [List] of [String]s representing the scope.
 * @throws OAuthValidationException based on [requestType] when the scope is invalid.
 */
@Throws(OAuthValidationException::class)
fun HttpServletRequest.getScopeParameter(requestType: RequestType, required: Boolean): List<String> =
    (if (required) getRequiredParameter("scope", requestType) else getParameter("scope"))
        ?.let { scopeParameter ->
            if (scopeParameter.isNotEmpty())
                // An empty scope string yields an empty list rather than [""]. Splitting is on
                // single spaces, so "a  b" gives "a", "" and "b".
                try {
                    (scopeParameter.split(' '))
                } catch (ex: InvalidTokenScopeException) {
                    throw requestType.invalidScope(ex)
                }
            else emptyList()
        }
        ?: emptyList()

@Throws(OAuthValidationException::class)
fun getScopeServices(
    requestType: RequestType,
    scopes: List<String>,
    user: XdBaseUser?,
    ignoreUnknown: Boolean = false
): Set<XdService> =
    scopes
        .map(ScopeUtil::decode)
        .flatMap { scope ->
            XdService.all().firstOrNull(XdService::uuid eq scope)
                ?.let {
                    // Each decoded scope is tried as a service uuid first, where an unlicensed
                    // match throws. Otherwise it falls back to every service whose applicationName
                    // equals the scope, and unlicensed ones are dropped silently.
                    if (user == null || it.isLicensedFor(user)) { listOf(it) }
                    else { throw requestType.unlicensedScope(it.name) }
                }
                ?: XdService.all()
                    .query(XdService::applicationName eq scope)
                    .toList()
                    .run { if (user != null) filter { xdService -> xdService.isLicensedFor(user) } else this }
        }
        .let {
            // The error or fallback happens only when some scopes were given and none resolved. An
            // empty scope list returns an empty set. For example, ["x"] with no match throws
            // unknownScope unless ignoreUnknown is true.
            if (it.none() && scopes.any()) {
                if (!ignoreUnknown) {
                    throw requestType.unknownScope(scopes)
                }

                // With ignoreUnknown, the result falls back to the service whose uuid is the
                // application's defaultServiceID. In the other branch, toSet merges services
                // matched by several scopes.
                setOf(XdService.all().first(XdService::uuid eq jetPass.defaultServiceID))
            } else it.toSet()
        }
