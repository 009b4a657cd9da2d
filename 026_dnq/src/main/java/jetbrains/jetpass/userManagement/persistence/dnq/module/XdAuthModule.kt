package jetbrains.jetpass.userManagement.persistence.dnq.module

import com.fasterxml.jackson.databind.ObjectMapper
import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.api.authority.module.Credentials
import jetbrains.jetpass.auth.module.dnq.authentication.AuthUrl
import jetbrains.jetpass.auth.module.dnq.authentication.AuthenticationHandler
import jetbrains.jetpass.auth.module.dnq.ui.json.AuthModuleJSON
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType
import jetbrains.jetpass.auth.module.dnq.authentication.ServletRequestCredentials
import jetbrains.jetpass.auth.module.dnq.authentication.UsernamePasswordCredentials
import kotlinx.dnq.query.asSequence
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdNullableLongProp
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import java.io.IOException

/**
 * A way to log in to the service: its settings, the kind of credentials it checks and the handler
 * that checks them.
 */
abstract class XdAuthModule(entity: Entity) : XdUUIDObject(entity) {
    var name: String by xdRequiredStringProp(trimmed = true)

    /** A disabled module is not offered and checks no credentials. */
    var disabled: Boolean by xdBooleanProp()

    /** The position of the module among the modules on the login page. */
    var ordinal: Int by xdIntProp()

    /** Users the module creates join these groups. */
    val autoJoinGroups: XdMutableQuery<XdBaseUserGroup> by xdLink0_N(XdBaseUserGroup, onTargetDelete = OnDeletePolicy.CLEAR)

    /** The kind of the module, as users see it ("GitHub", "SAML 2.0", ...). */
    abstract val type: String

    /** The kind of credentials the module checks. */
    abstract val credentialsType: Class<out Credentials>

    /** Checks the credentials the module is given. */
    abstract val authenticationHandler: AuthenticationHandler<*, *>

    /** True if the module is enabled and checks credentials of this kind. */
    open fun isApplicable(credentials: Credentials): Boolean = !disabled && credentialsType.isInstance(credentials)

    /** True if the module is enabled and checks credentials of the given kind. */
    open fun isApplicable(credentialsClass: Class<out Credentials>): Boolean = !disabled && credentialsType.isAssignableFrom(credentialsClass)

    /** How the login page shows the module; null if it shows no own control for it. */
    open fun getAuthModuleDescriptor(authUrl: AuthUrl): AuthModuleJSON? = null

    /** The user details the module found, as JSON, to keep them with the login results. */
    open fun serialize(userDetails: UserDetails): String? = try {
        detailsMapper.writeValueAsString(userDetails)
    } catch (e: IOException) {
        throw DataAccessException("$name user details serialization error", e)
    }

    /** The user details written by [serialize]; a module that keeps them must say how to read them. */
    open fun deserialize(jsonUserDetails: String?): UserDetails? =
            throw UnsupportedOperationException("Deserialization of $type user details is not supported")

    override val presentation: String get() = name

    /** Fills the settings every new module has: its name, after the modules there are. */
    protected fun initModule(name: String?) {
        if (name != null) this.name = name
        ordinal = all().asSequence().maxOfOrNull { it.ordinal }?.plus(1) ?: 0
    }

    companion object : XdUUIDObjectNaturalEntityType<XdAuthModule>("JPAuthModule") {
        private val detailsMapper = ObjectMapper()
    }
}

/** A module that gives the login to another server (an identity provider) at [url]. */
abstract class XdExternalAuthModule(entity: Entity) : XdAuthModule(entity) {
    /** The address of the server. */
    var url: String by xdRequiredStringProp(trimmed = true)

    /** New users the server knows are created when they first log in, unless this is set. */
    var userCreationDisabled: Boolean by xdBooleanProp()

    /** If set, the password a user logs in with is kept, to log in while the server is away. */
    var allowedToSavePassword: Boolean by xdBooleanProp()

    /** How long to wait for the server to answer, in milliseconds; null for the default. */
    var readTimeout: Long? by xdNullableLongProp()

    /** How long to wait for a connection to the server, in milliseconds; null for the default. */
    var connectionTimeout: Long? by xdNullableLongProp()

    /** The user logs in at the server, which sends the browser back with the result. */
    override val credentialsType: Class<out Credentials> get() = ServletRequestCredentials::class.java

    fun init(name: String?, serverUrl: String?) {
        initModule(name)
        if (serverUrl != null) url = serverUrl
    }

    companion object : XdUUIDObjectNaturalEntityType<XdExternalAuthModule>("JPExternalAuthModule")
}

/** A module that checks a login and password against another server at [url]. */
abstract class XdExternalPasswordAuthModule(entity: Entity) : XdExternalAuthModule(entity) {
    override val credentialsType: Class<out Credentials> get() = UsernamePasswordCredentials::class.java

    companion object : XdUUIDObjectNaturalEntityType<XdExternalPasswordAuthModule>("JPExternalPasswordAuthModule")
}

/** A module that logs in through an OAuth 2.0 server: the client it is registered there as. */
abstract class XdExternalOAuth2Module(entity: Entity) : XdExternalAuthModule(entity) {
    var clientId: String? by xdStringProp(trimmed = true)

    var clientSecret: String? by xdStringProp(trimmed = true)

    /** Set for modules made before each module had its own return address. */
    var usesOldReturnUri: Boolean by xdBooleanProp()

    /** Where the OAuth 2.0 server sends the user back to. */
    abstract fun getRedirectUri(authUrl: AuthUrl): String

    /** The picture of the module's login button. */
    abstract fun getIconUri(authUrl: AuthUrl): String

    companion object : XdUUIDObjectNaturalEntityType<XdExternalOAuth2Module>("JPExternalOAuth2Module")
}

