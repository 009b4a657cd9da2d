/*
 * Implements both SAML metadata DAOs over the stored entities. Each call runs in a legacy
 * transaction, reads XdIdentityProviderMetadata or XdServiceProviderMetadata, and copies the
 * values it needs into a private item class. Services linked to the metadata become API Service
 * objects through the DAO container taken from the Spring context. Signing keys come only from the
 * identity provider's key store, and only for the root service.
 */
package jetbrains.jetpass.saml.impl.dao

import jetbrains.jetpass.api.Service
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.saml.api.IdentityProviderMetadata
import jetbrains.jetpass.saml.api.ServiceProviderMetadata
import jetbrains.jetpass.saml.api.dao.IdentityProviderMetadataDAO
import jetbrains.jetpass.saml.api.dao.ServiceProviderMetadataDAO
import jetbrains.jetpass.saml.impl.xd.XdIdentityProviderMetadata
import jetbrains.jetpass.saml.impl.xd.XdServiceProviderMetadata
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import java.security.PrivateKey
import java.util.Base64

private val daoContainer: JetPassDAOContainer by SpringUtils.bean()

/**
 * Wraps the stored service with the container's service DAO. It is called only inside the
 * legacyTransactional blocks below, where the entity can be read.
 */
private fun XdService.toService(): Service = daoContainer.jetPassServiceDAO.wrapEntity(this)

/**
 * The identity provider this service acts as ([XdIdentityProviderMetadata]); its users sign in
 * through the service itself (the root service), whose OAuth 2.0 client the identity provider uses.
 */
class IdentityProviderMetadataDAOImpl : IdentityProviderMetadataDAO {
    override fun get(): IdentityProviderMetadata = legacyTransactional {
        // The identity provider metadata is a single stored instance, and its service is always
        // the root service rather than a link on the metadata.
        val xd = XdIdentityProviderMetadata.instance
        IdentityProviderMetadataItem(xd.uuid, xd.name, xd.samlEntityID, xd.nameIdType, XdRoots.rootService.toService())
    }
}

/** The registered service providers ([XdServiceProviderMetadata]). */
class ServiceProviderMetadataDAOImpl : ServiceProviderMetadataDAO {
    override fun findByEntityId(entityId: String): ServiceProviderMetadata? = legacyTransactional {
        // Returns null when no provider has this entity id. A match is copied field by field, with
        // its linked service wrapped.
        XdServiceProviderMetadata.findByEntityId(entityId)?.let {
            ServiceProviderMetadataItem(it.uuid, it.name, it.samlEntityID, it.assertionConsumerUrl,
                    it.loginAttributeName, it.fullNameAttributeName, it.emailAttributeName, it.service.toService())
        }
    }

    /**
     * The responses are signed by the identity provider for the service its users sign in
     * through: for that service, the first key entry of the identity provider's key store; null
     * for any other service, or when the identity provider has no key store or it holds no key.
     */
    override fun getCertificates(serviceId: String): Triple<String, String, String>? = legacyTransactional {
        val idp = XdIdentityProviderMetadata.instance
        // The service id is checked before the key store is loaded, so any service other than the
        // root gets null without touching the store.
        if (XdRoots.rootService.uuid != serviceId) return@legacyTransactional null
        val keyStore = idp.key ?: return@legacyTransactional null
        val store = keyStore.load()
        // A key store with no password passes null to getKey.
        val password = keyStore.password?.toCharArray()
        // Picks the first alias that is a key entry and skips certificate-only entries. For
        // example, with aliases "ca" and "idp" where only "idp" holds a key, "idp" is used.
        val alias = store.aliases().asSequence().firstOrNull { store.isKeyEntry(it) } ?: return@legacyTransactional null
        // A key that is not a private key (such as a secret key) gives null instead of a failed
        // cast.
        val privateKey = store.getKey(alias, password) as? PrivateKey ?: return@legacyTransactional null
        val certificate = store.getCertificate(alias) ?: return@legacyTransactional null
        val encoder = Base64.getEncoder()
        // The order matches the DAO contract: certificate, then the public key taken from that
        // certificate, then the private key. Each is in its encoded form as standard Base64.
        Triple(encoder.encodeToString(certificate.encoded),
                encoder.encodeToString(certificate.publicKey.encoded),
                encoder.encodeToString(privateKey.encoded))
    }

}

/**
 * Immutable holders for the values copied in the transaction; they only return what they were
 * built with.
 */
private class IdentityProviderMetadataItem(
        private val id: String,
        private val name: String?,
        private val entityId: String,
        private val nameIdType: String,
        private val service: Service
) : IdentityProviderMetadata {
    override fun getId() = id
    override fun getName() = name
    override fun getEntityId() = entityId
    override fun getNameIdType() = nameIdType
    override fun getService() = service
}

private class ServiceProviderMetadataItem(
        private val id: String,
        private val name: String?,
        private val entityId: String,
        private val assertionConsumerUrl: String,
        private val loginAttributeName: String?,
        private val fullNameAttributeName: String?,
        private val emailAttributeName: String?,
        private val service: Service
) : ServiceProviderMetadata {
    override fun getId() = id
    override fun getName() = name
    override fun getEntityId() = entityId
    override fun getAssertionConsumerUrl() = assertionConsumerUrl
    override fun getLoginAttributeName() = loginAttributeName
    override fun getFullNameAttributeName() = fullNameAttributeName
    override fun getEmailAttributeName() = emailAttributeName
    override fun getService() = service
}
