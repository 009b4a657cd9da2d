package jetbrains.jetpass.saml.api.dao;

import jetbrains.jetpass.saml.api.ServiceProviderMetadata;

import kotlin.Triple;

/**
 * Access to the registered SAML 2.0 service providers.
 */
public interface ServiceProviderMetadataDAO {

    /**
     * The registered service provider of the given entity id, or null when none is.
     */
    ServiceProviderMetadata findByEntityId(String entityId);

    /**
     * The key pair the responses for the given service are signed with: the certificate, the
     * public key and the private key, each Base64 encoded (X.509, X.509 SubjectPublicKeyInfo and
     * PKCS#8); null when the service has none.
     */
    Triple<String, String, String> getCertificates(String serviceId);
}
