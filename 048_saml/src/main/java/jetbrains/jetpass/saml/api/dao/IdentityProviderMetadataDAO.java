package jetbrains.jetpass.saml.api.dao;

import jetbrains.jetpass.saml.api.IdentityProviderMetadata;

/**
 * Access to the single identity provider metadata of this service.
 */
public interface IdentityProviderMetadataDAO {

    IdentityProviderMetadata get();
}
