package jetbrains.jetpass.saml

import java.util.UUID
import org.joda.time.DateTime
import org.joda.time.DateTimeZone

/**
 * The identity provider's answer to an authentication request: the authenticated user's name
 * (the email), the issuer (the IdP entity id) and the attributes the service provider asked for.
 * The assertion is valid from [notBeforeDate] until [notOnOrAfterDate].
 */
data class SAMLAuthnResponse(
        val name: String,
        val issuer: String,
        val id: String = newSAMLId(),
        val assertionId: String = newSAMLId(),
        val issuedAt: DateTime = DateTime.now(DateTimeZone.UTC),
        val notBeforeDate: DateTime = issuedAt,
        val notOnOrAfterDate: DateTime = issuedAt.plusMinutes(ASSERTION_VALIDITY_MINUTES),
        val sessionIndex: String = newSAMLId(),
        val attributes: Map<String, List<String?>> = emptyMap()
) {
    companion object {
        const val ASSERTION_VALIDITY_MINUTES = 5
    }
}

/**
 * SAML ids are xs:ID values, which may not start with a digit, hence the underscore.
 */
fun newSAMLId(): String = "_" + UUID.randomUUID().toString().replace("-", "")
