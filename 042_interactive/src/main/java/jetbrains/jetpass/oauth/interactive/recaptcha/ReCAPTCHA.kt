/*
 * Checks a reCAPTCHA response by sending it, with the secret and client address, to the siteverify
 * endpoint through one shared JAX-RS client. The JSON reply is read as a map, and a failed check
 * becomes an AuthError carrying the first reported error code.
 */
package jetbrains.jetpass.oauth.interactive.recaptcha

import javax.ws.rs.client.ClientBuilder

import jetbrains.jetpass.oauth.interactive.AuthError

import org.glassfish.jersey.uri.UriComponent

object ReCAPTCHA {
    private val client = ClientBuilder.newClient()

    private const val VERIFY_URL = "https://www.google.com/recaptcha/api/siteverify"

    /**
     * A null response or address is sent as an empty parameter. A null return means verification
     * passed.
     */
    fun validate(reCaptchaResponse: String?, remoteAddress: String?, secret: String): AuthError? {
        // Values are escaped so that braces are not treated as URI template variables
        val target = client.target(VERIFY_URL)
                .queryParam("secret", UriComponent.encodeTemplateNames(secret))
                .queryParam("response", UriComponent.encodeTemplateNames(reCaptchaResponse ?: ""))
                .queryParam("remoteip", UriComponent.encodeTemplateNames(remoteAddress ?: ""))

        @Suppress("UNCHECKED_CAST")
        val verification = target.request().get(Map::class.java) as Map<String, *>
        val success = verification["success"] as Boolean
        if (!success) {
            // If "error-codes" is absent, orEmpty and firstOrNull pass a null code to the error.
            @Suppress("UNCHECKED_CAST")
            val errorCodes = verification["error-codes"] as List<String>?
            return AuthError.reCaptchaVerificationFailed(errorCodes.orEmpty().firstOrNull())
        }
        return null
    }
}
