package jetbrains.jetpass.saml.impl.rest

import jetbrains.jetpass.core.store.OneTimeStore
import jetbrains.jetpass.oauth2.server.AuthorizationCode
import jetbrains.jetpass.saml.api.dao.IdentityProviderMetadataDAO
import jetbrains.jetpass.saml.api.dao.ServiceProviderMetadataDAO
import jetbrains.jetpass.saml.impl.dao.IdentityProviderMetadataDAOImpl
import jetbrains.jetpass.saml.impl.dao.ServiceProviderMetadataDAOImpl
import jetbrains.jetpass.service.api.HubPrincipalManager
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

/**
 * The beans of the SAML 2.0 identity provider (the REST resource SAML2Resource): the metadata DAOs
 * and the binder that hands them, with the principal manager and the authorization codes of the
 * OAuth 2.0 server (its bean authorizationCodeStore), to the resource ([SAMLDAOProvider]).
 */
@Configuration
internal open class SAMLIdentityProviderBeans {

    @Bean
    open fun identityProviderMetadataDAO(): IdentityProviderMetadataDAO = IdentityProviderMetadataDAOImpl()

    @Bean
    open fun serviceProviderMetadataDAO(): ServiceProviderMetadataDAO = ServiceProviderMetadataDAOImpl()

    @Bean
    open fun springToHk2Binder(identityProviderMetadataDAO: IdentityProviderMetadataDAO, serviceProviderMetadataDAO: ServiceProviderMetadataDAO,
                               hubPrincipalManager: HubPrincipalManager, authorizationCodeStore: OneTimeStore<AuthorizationCode>) = SpringToHk2Binder().apply {
        this.identityProviderMetadataDAO = identityProviderMetadataDAO
        this.serviceProviderMetadataDAO = serviceProviderMetadataDAO
        this.hubPrincipalManager = hubPrincipalManager
        this.authorizationCodeStore = authorizationCodeStore
    }
}
