package jetbrains.jetpass.service.bean

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import com.jetbrains.hub.service.HubInternalProperties
import com.jetbrains.service.util.BundleProperty
import com.jetbrains.service.util.ServiceProperties
import com.jetbrains.service.util.UrlUtil
import jetbrains.exodus.entitystore.PersistentEntityStores
import jetbrains.exodus.env.EnvironmentConfig
import jetbrains.exodus.env.HubEnvironment
import jetbrains.jetpass.auth.module.github.dnq.plugin.GithubAuthModuleProvider
import jetbrains.jetpass.auth.module.openid.dnq.migration.OpenIDMigrationBeans
import jetbrains.jetpass.auth.module.openid.dnq.plugin.OpenIDAuthModuleProvider
import jetbrains.jetpass.auth.module.saml.dnq.dao.SamlAuthModuleProvider
import jetbrains.jetpass.dao.dnq.impl.JetPassDAOContainerImpl
import jetbrains.jetpass.dao.dnq.impl.PrincipalSecurity
import jetbrains.jetpass.dao.dnq.impl.XdApiRoleDAO
import jetbrains.jetpass.dao.dnq.impl.XdApiUserGroupDAO
import jetbrains.jetpass.dao.dnq.impl.XdJetPassSettingsDAO
import jetbrains.jetpass.dao.dnq.impl.XdSettingsDAO
import jetbrains.jetpass.dnq.SpringStoreContainer
import jetbrains.jetpass.hub2hub.HubImportFactory
import jetbrains.jetpass.hub2hub.dnq.JobExecutorsCache
import jetbrains.jetpass.hub2hub.rest.ImportSerializers
import jetbrains.jetpass.oauth2.server.OAuthURLProvider
import jetbrains.jetpass.saml.impl.migration.SamlMigrationBeans
import jetbrains.jetpass.saml.impl.rest.SAMLIdentityProviderBeans
import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.service.api.builtin.BuiltinPermission
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.authmodule.WebTargetCache
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.initXdHubModel
import jetbrains.jetpass.userManagement.persistence.migration.MigrationContainer
import kotlinx.dnq.XdModel
import kotlinx.dnq.util.initMetaData
import jetbrains.jetpass.auth.module.dnq.authentication.State
import jetbrains.jetpass.core.store.OneTimeStore
import jetbrains.jetpass.dao.api.API
import jetbrains.jetpass.dao.dnq.impl.XdAPI
import jetbrains.jetpass.dao.dnq.impl.XdJetPassFeatureDAO
import jetbrains.jetpass.dao.dnq.permissionCache.XdPermissionCache
import jetbrains.jetpass.notification.EmailNotificatorImpl
import jetbrains.jetpass.notification.FreemarkerRenderer
import jetbrains.jetpass.notification.JabberNotificatorImpl
import jetbrains.jetpass.notification.NotificationService
import jetbrains.jetpass.notification.SMTPSSLContextFactoryImpl
import jetbrains.jetpass.oauth2.server.ApproveAction
import jetbrains.jetpass.oauth2.server.AuthorizationCode
import jetbrains.jetpass.service.api.UrlDAO
import jetbrains.jetpass.service.api.UrlDAOImpl
import jetbrains.jetpass.userManagement.persistence.license.HubLicenseCache
import org.springframework.beans.factory.SmartInitializingSingleton
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Import
import org.springframework.core.env.Environment
import java.io.File

/**
 * The Spring context of the user service: its store, the static access to the context, the
 * principal, the DAO container and the main application bean, with the external auth module
 * providers.
 *
 * The store lives in the folder given by the property [DATABASE_LOCATION] (a system property or
 * another property source of the context); the entity classes are registered with the model from
 * the class path entry that holds them.
 */
@Configuration
@Import(GithubAuthModuleProvider::class, SamlAuthModuleProvider::class, ImportSerializers::class,
        OpenIDAuthModuleProvider::class, OpenIDMigrationBeans::class, SamlMigrationBeans::class, SAMLIdentityProviderBeans::class)
open class JetPassServiceConfiguration {

    @Bean
    open fun springUtils(): SpringUtils = SpringUtils()

    @Bean(name = [SpringStoreContainer.STORE_BEAN_NAME], destroyMethod = "close")
    open fun transientEntityStore(environment: Environment): TransientEntityStoreImpl {
        val location = environment.getProperty(DATABASE_LOCATION)
                ?: File(environment.getRequiredProperty(DATA_DIR), "hub").path
        val store = TransientEntityStoreImpl(PersistentEntityStores.newInstance(HubEnvironment.open(File(location), EnvironmentConfig())), null)
        XdModel.scanURLs("classes", arrayOf(XdUser::class.java.protectionDomain.codeSource.location))
        initMetaData(XdModel.hierarchy, store)
        return store
    }

    /**
     * Joins the entity types to the store once every bean is made (they reach the store through the
     * context), then starts the user service ([JetPassMainAppImpl.init]) at its home URL: the
     * property [BASE_URL] (the bundle's base URL), else the service's own address on its port
     * and context.
     */
    @Bean
    open fun xdHubModelInitializer(jetPassMainApp: JetPassMainAppImpl, environment: Environment): SmartInitializingSingleton = SmartInitializingSingleton {
        initXdHubModel()
        jetPassMainApp.init(environment.getProperty(BASE_URL) ?: UrlUtil.constructUrl("http", "localhost",
                environment.getRequiredProperty(PORT).toInt(), environment.getProperty(CONTEXT, "/")))
    }

    @Bean
    open fun hubPrincipalManager(): HubPrincipalManager = HubPrincipalManager()

    @Bean
    open fun daoContainer(hubPrincipalManager: HubPrincipalManager): JetPassDAOContainerImpl = JetPassDAOContainerImpl(hubPrincipalManager).apply {
        jetPassFeatureDAO = XdJetPassFeatureDAO()
        val settingsSecurity = PrincipalSecurity<XdUUIDObject>(hubPrincipalManager, BuiltinPermission.lowLevelJetPassAdminPermissionKey,
                BuiltinPermission.readLowLevelJetPassAdminPermissionKey, BuiltinPermission.lowLevelJetPassAdminPermissionKey,
                BuiltinPermission.lowLevelJetPassAdminPermissionKey)
        settingsDAO = XdSettingsDAO(settingsSecurity)
        jetPassSettingsDAO = XdJetPassSettingsDAO(settingsSecurity, settingsDAO as XdSettingsDAO)
        userGroupDAO = XdApiUserGroupDAO(jetPassUserGroupDAO, jetPassUserDAO)
        roleDAO = XdApiRoleDAO(jetPassRoleDAO)
    }

    /** The HTTP clients of the external auth modules (GitHub), closed with the context. */
    @Bean
    open fun webTargetCache(): WebTargetCache = WebTargetCache()

    /** The opened databases of the hub-to-hub imports. */
    @Bean
    open fun jobExecutorsCache(): JobExecutorsCache = JobExecutorsCache(HubImportFactory())

    /** The environment of the store, which a hub-to-hub import can roll back. */
    @Bean
    open fun persistentDataEnvironment(store: TransientEntityStoreImpl): HubEnvironment = store.persistentStore.environment as HubEnvironment

    /** The migrations of the store, run by [JetPassMainAppImpl.init]. */
    @Bean
    open fun jetPassMigrationContainer(): MigrationContainer = MigrationContainer()

    /**
     * The admin is the bundle's root user: its login ([BundleProperty.ROOT_USER]) and, when the
     * bundle hands one on, its password ([HubInternalProperties.ADMIN_PASSWORD]), which the start
     * then sets on the admin.
     */
    @Bean
    open fun jetPassMainApp(environment: Environment): JetPassMainAppImpl = JetPassMainAppImpl().apply {
        environment.getProperty(BundleProperty.ROOT_USER.getName())?.let { admin.login = it }
        environment.getProperty(HubInternalProperties.ADMIN_PASSWORD.getServletParameterName())?.let {
            admin.password = it
            admin.restore = true
        }
    }

    /** The URLs of the login pages, under the address of the current request. */
    @Bean
    open fun frontendURLProvider(): OAuthURLProvider = OAuthURLProvider()

    // ---- the OAuth 2.0 server and the login pages

    /** The codes of the authorization-code grant, given by the authorize step and taken by the token step. */
    @Bean
    open fun authorizationCodeStore(): OneTimeStore<AuthorizationCode> = OneTimeStore()

    /** The consents awaited on the approval page, under their CSRF keys. */
    @Bean
    open fun approvalStore(): OneTimeStore<ApproveAction> = OneTimeStore()

    /** The states of the federated logins (GitHub, SAML) between their start and their landing. */
    @Bean
    open fun authStateStore(): OneTimeStore<State> = OneTimeStore()

    /** The service's data for the token filter and the notifications. */
    @Bean
    open fun api(daoContainer: JetPassDAOContainerImpl): API = XdAPI(daoContainer, XdPermissionCache())

    @Bean
    open fun hubLicenseCache(): HubLicenseCache = HubLicenseCache()

    @Bean
    open fun urlDAO(frontendURLProvider: OAuthURLProvider): UrlDAO = UrlDAOImpl(frontendURLProvider)

    /** The mails (to every address: no debug list) and Jabber messages, sent with the settings the store holds. */
    @Bean
    open fun notificationService(api: API): NotificationService = NotificationService().apply {
        emailNotificator = EmailNotificatorImpl().apply {
            this.api = api
            sslContextFactory = SMTPSSLContextFactoryImpl()
            debugMode = "false"
        }
        jabberNotificator = JabberNotificatorImpl().apply { this.api = api }
        freemarkerRenderer = FreemarkerRenderer()
    }

    companion object {
        /** The property that names the folder of the service's database. */
        const val DATABASE_LOCATION = "jetpass.database.location"

        /** The bundle's data folder (a servlet context parameter of the bundle's web application): without [DATABASE_LOCATION], the store is its "hub" folder. */
        const val DATA_DIR = "data-dir"

        /** The bundle's base URL, the service's home URL (a property of the bundle's services, see ServiceProperties). */
        const val BASE_URL = ServiceProperties.BASEURL_PROPERTY

        /** The port and the context of the web application, giving the home URL when no [BASE_URL] is set. */
        const val PORT = ServiceProperties.PORT_PROPERTY
        const val CONTEXT = ServiceProperties.CONTEXT_PROPERTY
    }
}
