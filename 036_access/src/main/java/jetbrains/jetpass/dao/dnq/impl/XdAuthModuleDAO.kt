package jetbrains.jetpass.dao.dnq.impl

import com.intellij.hub.core.Error
import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.api.authority.module.AuthModule
import jetbrains.jetpass.api.authority.module.Credentials
import jetbrains.jetpass.auth.module.core.dnq.xd.XdCoreAuthModule
import jetbrains.jetpass.auth.module.dnq.authentication.AuthenticationException
import jetbrains.jetpass.auth.module.dnq.authentication.AuthenticationHandler
import jetbrains.jetpass.auth.module.dnq.authentication.login.ErrorMessage
import jetbrains.jetpass.auth.module.dnq.authentication.login.OneTimeMessage
import jetbrains.jetpass.auth.module.dnq.authentication.login.SimpleCodeMessage
import jetbrains.jetpass.auth.module.rest.client.api.ExternalAuthModule
import jetbrains.jetpass.core.store.OneTimeStore
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dao.api.DataWriteException
import jetbrains.jetpass.dao.dnq.api.JetPassAuthModuleDAO
import jetbrains.jetpass.dao.dnq.api.authority.JetPassUserDetailsDAO
import jetbrains.jetpass.dao.dnq.api.authority.login.AggregateAuthenticationException
import jetbrains.jetpass.dao.dnq.api.security.EntitySecurity
import jetbrains.jetpass.dao.dnq.authModule.ExternalAuthModuleProvider
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.pojo.api.authority.BaseAuthModuleImpl
import jetbrains.jetpass.pojo.api.authority.profile.LoginUtils
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdEmailContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.license.HubLicenseCache
import jetbrains.ring.license.InvalidLicenseException
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdExternalAuthModule
import kotlinx.dnq.query.asSequence
import java.net.URI

/**
 * The auth modules and the login with them. External modules are made, written and shown by the
 * [ExternalAuthModuleProvider] of their kind ([providers]); the service's own module exists once
 * and is only changed.
 */
class XdAuthModuleDAO(
        security: EntitySecurity<XdAuthModule>,
        private val providers: () -> Collection<ExternalAuthModuleProvider<*, *, *>>,
        private val userDetailsDAO: () -> JetPassUserDetailsDAO,
        private val messages: OneTimeStore<List<OneTimeMessage>> = OneTimeStore()
) : XdEntityDAO<AuthModule, XdAuthModule>(XdAuthModule, security), JetPassAuthModuleDAO {

    @Suppress("UNCHECKED_CAST")
    private fun providerOf(xd: XdAuthModule): ExternalAuthModuleProvider<ExternalAuthModule, XdExternalAuthModule, UserDetails>? =
            providers().firstOrNull { it.entityType.entityType == xd.entity.type }
                    as ExternalAuthModuleProvider<ExternalAuthModule, XdExternalAuthModule, UserDetails>?

    @Suppress("UNCHECKED_CAST")
    private fun providerOf(item: AuthModule): ExternalAuthModuleProvider<ExternalAuthModule, XdExternalAuthModule, *>? =
            (item as? ExternalAuthModule)?.let { external -> providers().firstOrNull { it.accepts(external) } }
                    as ExternalAuthModuleProvider<ExternalAuthModule, XdExternalAuthModule, *>?

    override fun wrapEntity(xd: XdAuthModule): AuthModule = legacyTransactional {
        providerOf(xd)?.wrapEntity(xd as XdExternalAuthModule) ?: BaseAuthModuleImpl().apply {
            setId(xd.uuid)
            setName(xd.name)
            setOrdinal(xd.ordinal)
            setTypeName(xd.type)
            setDisabled(xd.disabled)
        }
    }

    /** A new external module, made by the provider of its kind; other modules exist once. */
    override fun createEntity(item: AuthModule): XdAuthModule = legacyTransactional {
        val provider = providerOf(item)
                ?: throw DataWriteException("Auth modules of type ${item.typeName ?: item.javaClass.simpleName} can't be created")
        provider.createEntity(item as ExternalAuthModule)
    }

    /** Writes the fields of an external module by its provider; of another one its name, ordinal and state. */
    override fun updateEntity(xd: XdAuthModule, item: AuthModule): Unit = legacyTransactional {
        val provider = providerOf(xd)
        if (provider != null && item is ExternalAuthModule) {
            provider.updateEntity(xd as XdExternalAuthModule, item)
        } else {
            item.name?.let { xd.name = it }
            item.ordinal?.let { xd.ordinal = it }
            item.isDisabled?.let { xd.disabled = it }
        }
    }

    /**
     * Tries the enabled modules that check credentials of this kind, in their order. The first
     * module that knows the user gives the login, unless the user is banned. A module that
     * refuses the credentials ends a [strict] login with its error; otherwise its error is kept
     * and the next module is tried. If no module logs the user in, the kept errors are stored
     * for the login page ([getMessages]) under the token of the [AggregateAuthenticationException].
     */
    override fun login(credentials: Credentials, strict: Boolean): UserDetails = legacyTransactional {
        val modules = XdAuthModule.all().asSequence().filter { it.isApplicable(credentials) }.sortedBy { it.ordinal }.toList()
        val errors = mutableListOf<OneTimeMessage>()
        for (module in modules) {
            @Suppress("UNCHECKED_CAST")
            val handler = module.authenticationHandler as AuthenticationHandler<UserDetails, Credentials>
            val found = try {
                handler.authenticate(credentials)
            } catch (e: AuthenticationException) {
                if (strict) throw e
                errors.add(ErrorMessage(ModuleError(e)))
                null
            } ?: continue
            val details = found.id?.let { XdBaseUserDetails.resolve(it) } ?: storedDetails(module, found)
            if (details.user.banned) {
                throw AuthenticationException.userBanned(details.user.login)
            }
            return@legacyTransactional userDetailsDAO().wrapEntity(details)
        }
        if (errors.isEmpty()) {
            errors.add(SimpleCodeMessage(XdCoreAuthModule.INVALID_CREDENTIALS))
        }
        val first = (errors.first() as? ErrorMessage)?.error
        throw AggregateAuthenticationException(first?.error ?: XdCoreAuthModule.INVALID_CREDENTIALS,
                first?.message ?: "Invalid credentials", messages.put(errors))
    }

    /**
     * The stored details of a user an external module found: those stored at an earlier login with
     * the module, else new ones for the user with the verified e-mail address the module gave, else
     * for a new user, unless the module creates no users or the licence allows no more.
     */
    private fun storedDetails(module: XdAuthModule, found: UserDetails): XdBaseUserDetails {
        val provider = providerOf(module)
                ?: throw DataAccessException("${module.name} found a user the service does not store; " +
                        "making users from the details of ${module.type} modules is not supported")
        val external = module as XdExternalAuthModule
        provider.findUserDetails(external, found)?.let { return it }
        val address = found.email?.takeIf { it.isVerified == true }?.email
        val user = address?.let { email ->
            XdEmailContact.all().asSequence().filter { it.verified && it.email.equals(email, ignoreCase = true) }
                    .mapNotNull { it.user as? XdUser }.firstOrNull()
        } ?: newUser(external, provider, found)
        return provider.createUserDetails(external, found).also { user.details.add(it) }
    }

    private fun newUser(module: XdExternalAuthModule, provider: ExternalAuthModuleProvider<ExternalAuthModule, XdExternalAuthModule, UserDetails>,
                        found: UserDetails): XdUser {
        if (module.userCreationDisabled) {
            throw AuthenticationException.cantCreateUserDisabled()
        }
        try {
            licenseCache.hostLicenseChecker.checkAllowsMoreUsers()
        } catch (e: InvalidLicenseException) {
            throw AuthenticationException.noLicense(e.message ?: "The license allows no more users")
        }
        val base = provider.getNewUserLogin(found) ?: LoginUtils.fix(found.email?.email?.substringBefore('@')) ?: "user"
        val login = (sequenceOf(base) + (1..10_000).asSequence().map { LoginUtils.increment(base, it) }).first { !XdUser.isLoginUsed(it) }
        return XdUser.new(login).also { user ->
            provider.setupNewUser(user, found)
            user.lastAccessTime = System.currentTimeMillis()
            found.email?.let { user.profile.createOrUpdateEmail(it.email, it.isVerified == true) }
            module.autoJoinGroups.asSequence().forEach { it.users.add(user) }
        }
    }

    override fun getMessages(token: String): List<OneTimeMessage>? = messages.get(token)

    override fun putMessages(codes: Array<String>): String = messages.put(codes.map { SimpleCodeMessage(it) })

    /** The error a module reported for credentials it refused, as the login page shows it. */
    private class ModuleError(private val e: AuthenticationException) : Error {
        override fun getError(): String = e.code ?: XdCoreAuthModule.INVALID_CREDENTIALS
        override fun getStatusCode(): Int = 401
        override fun getMessage(): String = e.message ?: getError()
        override fun getDeveloperMessage(): String? = null
        override fun getURI(): URI? = null
        override fun getField(): String? = null
    }
}

private val licenseCache: HubLicenseCache by SpringUtils.bean()
