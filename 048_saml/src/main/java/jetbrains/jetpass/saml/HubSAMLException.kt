/*
 * Reports SAML request failures as an exception that also carries an HTTP status code and a short
 * error string, and converts itself into a Hub `Error` through `toError`. The companion factories
 * fix each code and message: 400 for malformed or undecodable requests, unregistered providers,
 * wrong ACS URLs, email problems and response-building failures, and 403 for OAuth and state
 * failures.
 */
package jetbrains.jetpass.saml

import com.intellij.hub.core.Error
import org.opensaml.common.SAMLException

class HubSAMLException : SAMLException {
    val code: Int
    val error: String

    /**
     * Both constructors set the same two fields; the second also chains the underlying exception
     * as the cause.
     */
    constructor(code: Int, error: String, message: String) : super(message) {
        this.code = code
        this.error = error
    }

    constructor(code: Int, error: String, message: String, cause: Exception) : super(message, cause) {
        this.code = code
        this.error = error
    }

    /**
     * Returns a new anonymous `Error` backed by this exception's fields. The developer message
     * equals the user message, and the URI and field are null.
     */
    fun toError(): Error = object : Error {
        override fun getStatusCode() = code
        override fun getError(): String = this@HubSAMLException.error
        // The `this@` qualifier reads the exception's own message rather than the `Error` object's
        // method. When that message is null, the error string is returned instead.
        override fun getMessage() = this@HubSAMLException.message ?: getError()
        override fun getDeveloperMessage() = getMessage()
        override fun getURI() = null
        override fun getField() = null
    }

    companion object {
        /**
         * These request-parsing factories share the error string "saml_malformed_request", put the
         * cause's message into the text and keep the cause attached.
         */
        fun cantDecodeBase64Request(cause: Exception) =
                HubSAMLException(400, "saml_malformed_request", "Cannot decode SAML request base64: ${cause.message}", cause)

        fun cantDeflateRequest(cause: java.lang.Exception) =
                HubSAMLException(400, "saml_malformed_request", "Cannot deflate SAML request: ${cause.message}", cause)

        fun cantParseXMLRequest(cause: java.lang.Exception) =
                HubSAMLException(400, "saml_malformed_request", "Cannot parse SAML request XML: ${cause.message}", cause)

        fun cantUnmarshallRequest(cause: java.lang.Exception) =
                HubSAMLException(400, "saml_malformed_request", "Cannot unmarshall SAML authn request: ${cause.message}", cause)

        fun unregisteredServiceProvider(issuer: String, acsURL: String? = null) =
                HubSAMLException(400, "saml_unregistered_service_provider",
                        "SAML 2.0 Service Provider \"$issuer\" ${if (acsURL != null) " with assertion consumer URL \"$acsURL\"" else ""} is not registered")

        fun wrongACSUrl(issuer: String, expectedURL: String, actualURL: String) =
                HubSAMLException(400, "saml_bad_acs_url",
                        "Wrong assertion consumer service URL for the service provider with issuer \"$issuer\". Expected \"$expectedURL\" but found \"$actualURL\"")

        /**
         * Passes through the code and description received from OAuth, with each one falling back
         * to its own default when null.
         */
        fun oauthError(code: String?, description: String?) =
                HubSAMLException(403,
                        code ?: "saml_oauth_error",
                        description ?: "OAuth authorization failed")

        fun stateMismatch() =
                HubSAMLException(403,
                        "saml_state_mismatch",
                        "SAML authorization session state mismatch. Possible CSRF attack or page refresh")

        fun unresolvedOAuthCode() =
                HubSAMLException(403,
                        "saml_oauth_code_unresolved",
                        "OAuth 2.0 authentication code couldn't be resolved")

        fun emailRequired(login: String) =
                HubSAMLException(400,
                        "saml_email_required",
                        "Cannot authenticate user \u201c$login\u201d with SAML because the user has no email")

        fun emailUnverified(login: String) =
                HubSAMLException(400,
                        "saml_email_unverified",
                        "Cannot authenticate user \u201c$login\u201d with SAML because the user's email is not verified")

        fun cantBuildResponse(cause: java.lang.Exception) =
                HubSAMLException(400,
                        "saml_bad_response",
                        "Cannot build SAML response: ${cause.message}", cause)

        fun missingSAMLRequestParameter() =
                HubSAMLException(400,
                        "saml_malformed_request",
                        "SAMLRequest query parameter is missing")
    }
}
