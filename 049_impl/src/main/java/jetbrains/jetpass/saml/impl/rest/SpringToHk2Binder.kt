/*
 * Exposes four existing objects to HK2 injection by binding each instance to its interface type.
 * All four lateinit fields must be set before HK2 calls configure, since reading an unset one
 * throws UninitializedPropertyAccessException.
 */
package jetbrains.jetpass.saml.impl.rest

import jetbrains.jetpass.core.store.OneTimeStore
import jetbrains.jetpass.oauth2.server.AuthorizationCode
import jetbrains.jetpass.saml.api.dao.IdentityProviderMetadataDAO
import jetbrains.jetpass.saml.api.dao.ServiceProviderMetadataDAO
import jetbrains.jetpass.service.api.HubPrincipalManager

import org.glassfish.hk2.api.TypeLiteral
import org.glassfish.hk2.utilities.binding.AbstractBinder

internal class SpringToHk2Binder : AbstractBinder() {
  lateinit var identityProviderMetadataDAO: IdentityProviderMetadataDAO
  lateinit var serviceProviderMetadataDAO: ServiceProviderMetadataDAO
  lateinit var hubPrincipalManager: HubPrincipalManager
  lateinit var authorizationCodeStore: OneTimeStore<AuthorizationCode>

  override fun configure() {
    // Binding an instance registers that exact object, so every injection point receives the same
    // one.
    bind(identityProviderMetadataDAO).to(IdentityProviderMetadataDAO::class.java)
    bind(serviceProviderMetadataDAO).to(ServiceProviderMetadataDAO::class.java)
    bind(hubPrincipalManager).to(HubPrincipalManager::class.java)
    // The generic store type is kept through a TypeLiteral so HK2 can inject it by its full type
    bind(authorizationCodeStore).to(object : TypeLiteral<OneTimeStore<AuthorizationCode>>() {}).named("authorizationCodeStore")
  }
}
