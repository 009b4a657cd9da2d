/*
 * Each read method follows the same order. It checks the concrete OpenSAML type, resolves the
 * issuer to a registered service provider through findServiceProvider, and then copies request
 * fields into the app's own request object, filling in defaults where the request leaves a value
 * out. The three constructor dependencies are only read, and no state is kept between calls.
 */
package jetbrains.jetpass.rest.saml

import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.saml.HubSAMLException
import jetbrains.jetpass.saml.SAMLAuthnRequest
import jetbrains.jetpass.saml.SAMLLogoutRequest
import jetbrains.jetpass.saml.api.IdentityProviderMetadata
import jetbrains.jetpass.saml.api.ServiceProviderMetadata
import jetbrains.jetpass.saml.api.dao.ServiceProviderMetadataDAO
import jetbrains.jetpass.saml.response.SupportedNameIdType
import jetbrains.jetpass.service.api.HubPrincipalManager
import org.joda.time.DateTime
import org.opensaml.saml2.core.AuthnRequest
import org.opensaml.saml2.core.LogoutRequest
import org.opensaml.saml2.core.RequestAbstractType

/**
 * Checks a decoded SAML request against the registered service providers and turns it into the
 * request the identity provider answers: only a registered issuer is served, and only at its own
 * assertion consumer URL.
 */
class SAMLRequestReaderImpl(
        val identityProviderMetadata: IdentityProviderMetadata,
        val serviceProviderMetadataDAO: ServiceProviderMetadataDAO,
        val hubPrincipalManager: HubPrincipalManager
) {

    /**
     * Fails with HubSAMLException on a wrong message type, an unregistered issuer or a mismatched
     * ACS URL; otherwise returns a request built from the request fields and the service
     * provider's stored settings.
     */
    fun readAuthnRequest(request: RequestAbstractType, relayState: String?): SAMLAuthnRequest {
        // The decoders return the general request type, so a logout message sent here is refused
        // at this point.
        if (request !is AuthnRequest) {
            throw HubSAMLException.cantUnmarshallRequest(IllegalArgumentException("Not a SAML 2.0 authn request: ${request.elementQName.localPart}"))
        }
        // A missing issuer element or value becomes an empty string, which findServiceProvider
        // treats as unregistered.
        val issuer = request.issuer?.value.orEmpty()
        val requestedACSUrl = request.assertionConsumerServiceURL
        val serviceProvider = findServiceProvider(issuer)
                ?: throw HubSAMLException.unregisteredServiceProvider(issuer, requestedACSUrl)
        val acsUrl = serviceProvider.assertionConsumerUrl
        // If the request names no ACS URL, the registered one is used. If it names a different
        // URL, the request is refused. For example, with URL A registered and URL B requested, the
        // request fails with wrongACSUrl.
        if (requestedACSUrl != null && requestedACSUrl != acsUrl) {
            throw HubSAMLException.wrongACSUrl(issuer, acsUrl, requestedACSUrl)
        }
        // Without a policy, the name id format falls back to EMAIL and allowCreate to false; the
        // format also falls back when fromUri returns null.
        val policy = request.nameIDPolicy
        return SAMLAuthnRequest(
                id = request.id,
                acsUrl = acsUrl,
                issuer = issuer,
                // The response always names the user by email, which also answers "unspecified".
                nameIdFormat = policy?.format?.let { SupportedNameIdType.fromUri(it) } ?: SupportedNameIdType.EMAIL,
                issuedAt = request.issueInstant ?: DateTime.now(),
                relayState = relayState,
                allowCreate = policy?.allowCreate ?: false,
                loginAttributeName = serviceProvider.loginAttributeName,
                fullNameAttributeName = serviceProvider.fullNameAttributeName,
                emailAttributeName = serviceProvider.emailAttributeName
        )
    }

    /**
     * A logout request carries no ACS URL to check, so the registered URL is always taken, and
     * issuedAt and nameId stay null when absent.
     */
    fun readLogoutRequest(request: RequestAbstractType, returnTo: String?): SAMLLogoutRequest {
        if (request !is LogoutRequest) {
            throw HubSAMLException.cantUnmarshallRequest(IllegalArgumentException("Not a SAML 2.0 logout request: ${request.elementQName.localPart}"))
        }
        val issuer = request.issuer?.value.orEmpty()
        val serviceProvider = findServiceProvider(issuer)
                ?: throw HubSAMLException.unregisteredServiceProvider(issuer)
        return SAMLLogoutRequest(
                id = request.id,
                acsUrl = serviceProvider.assertionConsumerUrl,
                issuer = issuer,
                nameId = request.nameID?.value,
                issuedAt = request.issueInstant,
                returnTo = returnTo
        )
    }

    /**
     * An empty issuer returns null without a lookup. Otherwise the lookup runs as root inside a
     * transaction, so callers need neither one.
     */
    private fun findServiceProvider(issuer: String): ServiceProviderMetadata? =
            if (issuer.isEmpty()) null
            else hubPrincipalManager.runAsRoot { legacyTransactional { serviceProviderMetadataDAO.findByEntityId(issuer) } }
}
