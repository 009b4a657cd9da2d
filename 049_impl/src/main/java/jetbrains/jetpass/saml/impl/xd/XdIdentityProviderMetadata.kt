/*
 * Defines the persistent entity for identity provider metadata and a singleton record holding
 * default values. The companion's initEntityType touches that singleton, so the record exists once
 * the type is initialized.
 */
package jetbrains.jetpass.saml.impl.xd

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.saml.response.SupportedNameIdType
import jetbrains.jetpass.userManagement.persistence.dnq.XdKeyStore
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType
import jetbrains.jetpass.userManagement.persistence.dnq.xdSingleton
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.simple.uri
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

class XdIdentityProviderMetadata(entity: Entity) : XdUUIDObject(entity) {
  var name by xdStringProp()
  /**
   * Stored under the database name entityId, so the property name and the stored name differ.
   */
  var samlEntityID by xdRequiredStringProp(dbName = "entityId")
  /**
   * Trimmed and checked as a URI; the singleton sets it to the EMAIL name-ID URI.
   */
  var nameIdType by xdRequiredStringProp(trimmed = true) { uri() }
  /**
   * Deleting a key store linked here fails, with the message naming the SAML 2.0 identity
   * provider.
   */
  var key by xdLink0_1(XdKeyStore, onTargetDelete = OnDeletePolicy.FAIL_PER_TYPE { _, _ -> "SAML 2.0 identity provider" })

  override val presentation: String get() = "SAML 2.0 IdP Metadata"

  companion object : XdUUIDObjectNaturalEntityType<XdIdentityProviderMetadata>("JPIdentitiyProviderMetadata") {
    val instance by xdSingleton {
      initUUID()
      name = "Acme SAML IdP"
      samlEntityID = "acme.example/hub"
      nameIdType = SupportedNameIdType.EMAIL.uri
    }

    // Creates the singleton metadata entity when the type is initialized
    override fun initEntityType() {
      instance
    }
  }
}
