/*
 * Read-only settings of a SAML login module: the entity ids of both sides, two addresses, a
 * certificate fingerprint with its algorithm, a contact user, the names of the attributes read for
 * login, names and email, an email-verified flag and an icon.
 */
package jetbrains.jetpass.auth.module.saml.rest.client.api;

import jetbrains.jetpass.api.authority.User;
import jetbrains.jetpass.auth.module.rest.client.api.ExternalAuthModule;

/**
 * Login through a SAML 2 identity provider, this service being the service provider.
 */
public interface SamlAuthModule extends ExternalAuthModule {

    String getSpEntityId();

    String getIdpEntityId();

    String getAscUrl();

    String getSpMetadataUrl();

    String getCertificateFingerprint();

    String getCertificateFingerprintAlgorithm();

    /**
     * The only setting that is an entity rather than text or a flag.
     */
    User getContactUser();

    String getLoginAttributeName();

    String getFirstNameAttributeName();

    String getLastNameAttributeName();

    String getFullNameAttributeName();

    String getEmailAttributeName();

    Boolean isEmailVerified();

    String getIconUrl();
}
