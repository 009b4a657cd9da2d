/*
 * Each getter reads one setting of the wrapped SAML module in its own legacy transaction. The
 * contact user is wrapped as an API user inside that transaction. Only the ACS and metadata URLs
 * depend on the request being served, and both are built from its auth URL.
 */
package jetbrains.jetpass.auth.module.saml.dnq.dao

import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.auth.module.dnq.authentication.AuthUrl
import jetbrains.jetpass.auth.module.saml.dnq.persistence.XdSamlAuthModule
import jetbrains.jetpass.auth.module.saml.rest.client.api.SamlAuthModule
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.authModule.JetPassExternalAuthModule
import jetbrains.jetpass.dnq.legacyTransactional

/**
 * The API view of a SAML 2.0 auth module entity; every read reads the entity in a transaction.
 * The service-provider URLs are those of the request being served (see [AuthUrl.CURRENT_AUTH_URL]);
 * without one they are null.
 */
class JetPassSamlAuthModule(xdModule: XdSamlAuthModule, container: JetPassDAOContainer) :
        JetPassExternalAuthModule<XdSamlAuthModule>(xdModule, container), SamlAuthModule {

    /**
     * Declared non-null, unlike the attribute names below.
     */
    override fun getSpEntityId(): String = legacyTransactional { xd.spEntityId }

    override fun getIdpEntityId(): String = legacyTransactional { xd.idpEntityId }

    /**
     * The request's auth URL is read before any transaction. Outside a request the getter returns
     * null without opening one.
     */
    override fun getAscUrl(): String? = AuthUrl.CURRENT_AUTH_URL.get()?.let { authUrl -> legacyTransactional { xd.getAcsUrl(authUrl) } }

    /**
     * Built like the ACS URL above, from the same current auth URL.
     */
    override fun getSpMetadataUrl(): String? = AuthUrl.CURRENT_AUTH_URL.get()?.let { authUrl -> legacyTransactional { xd.getSpMetadataUrl(authUrl) } }

    override fun getCertificateFingerprint(): String = legacyTransactional { xd.certificateFingerprint }

    override fun getCertificateFingerprintAlgorithm(): String = legacyTransactional { xd.certificateFingerprintAlgorithm }

    /**
     * The wrapping happens inside the transaction, so the linked user entity is read while it is
     * open; with no contact user set, the result is null.
     */
    override fun getContactUser(): User? = legacyTransactional { xd.contactUser?.let { container.jetPassUserDAO.wrapEntity(it) } }

    override fun getLoginAttributeName(): String? = legacyTransactional { xd.loginAttributeName }

    override fun getFirstNameAttributeName(): String? = legacyTransactional { xd.firstNameAttributeName }

    override fun getLastNameAttributeName(): String? = legacyTransactional { xd.lastNameAttributeName }

    override fun getFullNameAttributeName(): String? = legacyTransactional { xd.fullNameAttributeName }

    override fun getEmailAttributeName(): String? = legacyTransactional { xd.emailAttributeName }

    override fun isEmailVerified(): Boolean = legacyTransactional { xd.isEmailVerified }

    override fun getIconUrl(): String? = legacyTransactional { xd.iconURI }
}
