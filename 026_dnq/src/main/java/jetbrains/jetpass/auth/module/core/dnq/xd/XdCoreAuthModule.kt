package jetbrains.jetpass.auth.module.core.dnq.xd

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.api.authority.module.Credentials
import jetbrains.jetpass.auth.module.dnq.authentication.AuthenticationException
import jetbrains.jetpass.auth.module.dnq.authentication.AuthenticationHandler
import jetbrains.jetpass.auth.module.dnq.authentication.UsernamePasswordCredentials
import jetbrains.jetpass.pojo.api.authority.BaseUserDetailsImpl
import jetbrains.jetpass.userManagement.persistence.dnq.XdLoginUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import jetbrains.jetpass.userManagement.persistence.dnq.xdSingleton
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdIntProp

/**
 * The service's own auth module: users log in with a login and the password the service keeps
 * for them ([XdLoginUserDetails]). There is one, made with the model.
 */
class XdCoreAuthModule(entity: Entity) : XdAuthModule(entity) {
    /** If set, users can't register themselves. */
    var isRegistrationDisabled: Boolean by xdBooleanProp()

    /** If set, users who forgot their password may set a new one through a mailed link. */
    var passwordRestoreEnabled: Boolean by xdBooleanProp()

    /** If set, the registration form asks for a reCAPTCHA. */
    var reCaptchaEnabled: Boolean by xdBooleanProp()

    /**
     * The strength (0..4) a password of the module must at least have; 0 lets every password
     * pass (see PasswordStrength).
     */
    var passwordStrengthPolicy: Int by xdIntProp()

    override val type: String get() = TYPE

    override val credentialsType: Class<out Credentials> get() = UsernamePasswordCredentials::class.java

    override val authenticationHandler: PasswordAuthenticationHandler get() = PasswordAuthenticationHandler(this)

    /** Checks a login and password against the login details of the module. */
    class PasswordAuthenticationHandler(private val module: XdCoreAuthModule) : AuthenticationHandler<UserDetails, UsernamePasswordCredentials> {
        /**
         * The details with the login (ignoring case) if the password is theirs; null if the module
         * knows no such login. A wrong password throws.
         */
        override fun authenticate(credentials: UsernamePasswordCredentials): UserDetails? {
            val details = XdLoginUserDetails.find(credentials.username, module) ?: return null
            if (!details.checkPassword(credentials.password)) {
                throw AuthenticationException(INVALID_CREDENTIALS, "Invalid login or password", mapOf("login" to credentials.username))
            }
            return BaseUserDetailsImpl().apply {
                id = details.uuid
                authModuleName = module.name
            }
        }
    }

    companion object : XdUUIDObjectNaturalEntityType<XdCoreAuthModule>("JPCoreAuthModule") {
        const val TYPE = "Hub"
        const val INVALID_CREDENTIALS = "hub-auth-invalid-credentials"

        @get:JvmName("instanceValue")
        val instance: XdCoreAuthModule by xdSingleton {
            name = "Hub"
            passwordRestoreEnabled = true
        }

        fun getInstance(): XdCoreAuthModule = instance

        override fun initEntityType() {
            instance
        }
    }
}
