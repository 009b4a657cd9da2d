package jetbrains.jetpass.saml

import org.joda.time.DateTime
import org.joda.time.DateTimeZone

/**
 * The identity provider's answer to a logout request, issued by [issuer] (the IdP entity id).
 */
data class SAMLLogoutResponse(
        val issuer: String,
        val id: String = newSAMLId(),
        val issuedAt: DateTime = DateTime.now(DateTimeZone.UTC)
)
