/*
 * Holds the values read from a SAML authentication request; relay state and attribute names
 * default to null, and `allowCreate` to false.
 */
package jetbrains.jetpass.saml

import jetbrains.jetpass.saml.response.SupportedNameIdType
import org.joda.time.DateTime

data class SAMLAuthnRequest(
        val id: String,
        val acsUrl: String,
        val issuer: String,
        val nameIdFormat: SupportedNameIdType,
        val issuedAt: DateTime,
        val relayState: String? = null,
        val allowCreate: Boolean = false,
        val loginAttributeName: String? = null,
        val fullNameAttributeName: String? = null,
        val emailAttributeName: String? = null
)
