package jetbrains.jetpass.saml.api;

import jetbrains.jetpass.api.Service;

/**
 * A SAML 2.0 service provider registered with the identity provider: it is known by its entity id,
 * gets its responses at its assertion consumer URL and names the attributes under which it wants
 * the user's login, full name and email (an attribute without a name is not sent).
 */
public interface ServiceProviderMetadata {

    String getId();

    String getName();

    String getEntityId();

    String getAssertionConsumerUrl();

    String getLoginAttributeName();

    String getFullNameAttributeName();

    String getEmailAttributeName();

    Service getService();
}
