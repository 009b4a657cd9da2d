package jetbrains.jetpass.saml

import org.joda.time.DateTime

/**
 * Parsed SAML logout request of a registered service provider. The logout response is posted to
 * [acsUrl], the service provider's assertion consumer URL. [returnTo], when given, is where the
 * user goes after the logout instead; a request that came with it gets no logout response.
 */
data class SAMLLogoutRequest(
        val id: String,
        val acsUrl: String,
        val issuer: String?,
        val nameId: String?,
        val issuedAt: DateTime?,
        val returnTo: String? = null
) {
    val acceptsLogoutResponse: Boolean
        get() = id.isNotEmpty() && acsUrl.isNotEmpty() && returnTo.isNullOrEmpty()

    companion object {
        /**
         * A logout without a SAML request: no user to log out and nobody to answer.
         */
        val UNIDENTIFIED = SAMLLogoutRequest("", "", null, null, null)
    }
}
