package jetbrains.jetpass.saml.impl.xd

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.simple.uri
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

/**
 * A SAML 2.0 service provider the service is the identity provider of: its entity ID, where its
 * assertions go, and which attributes carry the user's login, name and e-mail.
 */
class XdServiceProviderMetadata(entity: Entity) : XdUUIDObject(entity) {
  var name: String? by xdStringProp(trimmed = true)

  /** Stored under "entityId", as in the identity provider metadata. */
  var samlEntityID: String by xdRequiredStringProp(unique = true, trimmed = true, dbName = "entityId")

  var assertionConsumerUrl: String by xdRequiredStringProp(trimmed = true) { uri() }

  var loginAttributeName: String? by xdStringProp(trimmed = true)

  var fullNameAttributeName: String? by xdStringProp(trimmed = true)

  var emailAttributeName: String? by xdStringProp(trimmed = true)

  /** The service of the provider; deleting the service deletes its metadata. */
  var service: XdService by xdLink1(XdService, onTargetDelete = OnDeletePolicy.CASCADE)

  override val presentation: String get() = name ?: samlEntityID

  companion object : XdUUIDObjectNaturalEntityType<XdServiceProviderMetadata>("JPServiceProviderMetadata") {
    /** The provider with the SAML entity ID, or null. */
    fun findByEntityId(entityId: String): XdServiceProviderMetadata? =
        all().query(XdServiceProviderMetadata::samlEntityID eq entityId).firstOrNull()
  }
}
