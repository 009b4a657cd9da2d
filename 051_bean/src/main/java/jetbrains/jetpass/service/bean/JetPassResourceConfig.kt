package jetbrains.jetpass.service.bean

import jetbrains.jetpass.auth.module.saml.dnq.rest.SamlAuthModuleResource
import jetbrains.jetpass.hub2hub.rest.ImportsResource
import jetbrains.jetpass.importing.rest.ImportResource
import jetbrains.jetpass.oauth.interactive.AuthUrlContextFilter
import jetbrains.jetpass.oauth.interactive.OAuth2ProxyResource
import jetbrains.jetpass.oauth.interactive.Oauth2InteractiveResource
import jetbrains.jetpass.oauth2.rest.security.OAuthResourceFilter
import jetbrains.jetpass.oauth2.server.Oauth2Resource
import jetbrains.jetpass.rest.common.JetPassCacheControlFilter
import jetbrains.jetpass.rest.common.RequestContainerFilter
import jetbrains.jetpass.rest.common.TransactionalFilter
import jetbrains.jetpass.rest.common.exceptionMappers.ConflictExceptionMapper
import jetbrains.jetpass.rest.common.exceptionMappers.EOFExceptionMapper
import jetbrains.jetpass.rest.common.exceptionMappers.GeneralExceptionMapper
import jetbrains.jetpass.rest.common.exceptionMappers.IllegalArgumentExceptionMapper
import jetbrains.jetpass.rest.common.exceptionMappers.OAuthExceptionMapper
import jetbrains.jetpass.rest.common.exceptionMappers.QueryExecuteExceptionMapper
import jetbrains.jetpass.rest.common.exceptionMappers.UnsupportedOperationExceptionMapper
import jetbrains.jetpass.rest.common.exceptionMappers.WebApplicationExceptionMapper
import jetbrains.jetpass.rest.common.sizeLimit.SizeLimitingReaderInterceptor
import jetbrains.jetpass.rest.saml.SAML2Resource
import jetbrains.jetpass.saml.impl.rest.SAMLDAOProvider
import org.glassfish.jersey.jackson.JacksonFeature
import org.glassfish.jersey.server.ResourceConfig

/**
 * The REST application of the user service: its resources, with the OAuth 2.0 filter, the request
 * filters (among them the store session of the resources marked Transactional), the exception
 * mappers and JSON by Jackson. The resources read their beans from the Spring context
 * ([JetPassServiceConfiguration]) through SpringUtils, so that context must be started first
 * (e.g. by Spring's ContextLoaderListener).
 */
open class JetPassResourceConfig : ResourceConfig() {
    init {
        register(Oauth2Resource::class.java)
        register(Oauth2InteractiveResource::class.java)
        register(OAuth2ProxyResource::class.java)
        register(SamlAuthModuleResource::class.java)
        register(ImportsResource::class.java)
        register(ImportResource::class.java)
        register(SAML2Resource::class.java)
        register(SAMLDAOProvider::class.java)

        register(OAuthResourceFilter::class.java)
        register(AuthUrlContextFilter::class.java)
        register(RequestContainerFilter::class.java)
        register(TransactionalFilter::class.java)
        register(JetPassCacheControlFilter::class.java)
        register(SizeLimitingReaderInterceptor::class.java)

        register(ConflictExceptionMapper::class.java)
        register(EOFExceptionMapper::class.java)
        register(GeneralExceptionMapper::class.java)
        register(IllegalArgumentExceptionMapper::class.java)
        register(OAuthExceptionMapper::class.java)
        register(QueryExecuteExceptionMapper::class.java)
        register(UnsupportedOperationExceptionMapper::class.java)
        register(WebApplicationExceptionMapper::class.java)

        register(JacksonFeature::class.java)
    }
}
