package jetbrains.jetpass.saml.api;

import jetbrains.jetpass.api.Service;

/**
 * The SAML 2.0 identity provider that this service acts as: its entity id, the name id format it
 * answers with and the service whose OAuth 2.0 client signs users in for it.
 */
public interface IdentityProviderMetadata {

    String getId();

    String getName();

    String getEntityId();

    String getNameIdType();

    Service getService();
}
