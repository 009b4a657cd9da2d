package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.auth.module.core.dnq.xd.XdCoreAuthModule
import jetbrains.jetpass.userManagement.persistence.password.PasswordStrength
import jetbrains.jetpass.userManagement.persistence.password.WeakPasswordValidationException
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * Details of a user who logs in with a password the service keeps. Only a salted PBKDF2 hash of
 * the password is stored.
 */
abstract class XdPasswordUserDetails(entity: Entity) : XdBaseUserDetails(entity) {
    private var passwordHash: String? by xdStringProp(dbName = "password")

    /** If set, the user must choose a new password at the next login. */
    var passwordChangeRequired: Boolean by xdBooleanProp()

    /**
     * Sets the password (only its hash is stored); the sessions made with the old one end. A
     * password weaker than the policy throws [WeakPasswordValidationException] and is not set.
     */
    var plainPassword: String?
        get() = null
        set(value) {
            value?.let { checkPasswordStrength(it) }
            passwordHash = value?.let { PasswordHash.hash(it) }
            resetSecret()
        }

    /** True if the password is the user's. */
    fun checkPassword(password: String): Boolean = passwordHash?.let { PasswordHash.matches(password, it) } ?: false

    /**
     * Throws [WeakPasswordValidationException] if the password scores below the password strength
     * policy of the service's own auth module (details of other modules have no policy).
     */
    fun checkPasswordStrength(password: String) {
        val policy = (authModule as? XdCoreAuthModule)?.passwordStrengthPolicy ?: return
        PasswordStrength.check(password, policy, passwordUserInputs())
    }

    /** The words the user is known by, which make a password easy to guess. */
    protected open fun passwordUserInputs(): List<String> = listOfNotNull(email?.email, email?.userName)

    /** True if the user has a password. */
    val hasPassword: Boolean get() = passwordHash != null

    companion object : XdUUIDObjectNaturalEntityType<XdPasswordUserDetails>("JPPasswordUserDetails")
}

/** Details of a user who logs in to the service's own auth module with a login and password. */
class XdLoginUserDetails(entity: Entity) : XdPasswordUserDetails(entity) {
    var login: String by xdRequiredStringProp(trimmed = true)

    /** Further addresses of the user, known to the module. */
    val emailContacts: XdMutableQuery<XdEmailContact> by xdLink0_N(XdEmailContact, onDelete = OnDeletePolicy.CASCADE, onTargetDelete = OnDeletePolicy.CLEAR)

    override val presentation: String get() = login

    override fun passwordUserInputs(): List<String> = super.passwordUserInputs() + login

    companion object : XdUUIDObjectNaturalEntityType<XdLoginUserDetails>("JPLoginUserDetails") {
        fun new(login: String, password: String?, module: XdAuthModule?): XdLoginUserDetails = new {
            init(module, null, false)
            this.login = login
            this.plainPassword = password
        }

        /** The details of the module with the login (ignoring case), or null. */
        fun find(login: String, module: XdAuthModule?): XdLoginUserDetails? =
                all().asSequence().firstOrNull { it.login.equals(login, ignoreCase = true) && (module == null || it.authModule == module) }
    }
}

/** Salted PBKDF2 password hashes: "pbkdf2-sha256$iterations$salt$hash", salt and hash in Base64. */
internal object PasswordHash {
    private const val PREFIX = "pbkdf2-sha256"
    private const val ITERATIONS = 20000
    private const val SALT_BYTES = 16
    private const val HASH_BITS = 256
    private val random = SecureRandom()

    fun hash(password: String): String {
        val salt = ByteArray(SALT_BYTES).also { random.nextBytes(it) }
        val hash = pbkdf2(password, salt, ITERATIONS)
        return listOf(PREFIX, ITERATIONS.toString(), Base64.getEncoder().encodeToString(salt), Base64.getEncoder().encodeToString(hash)).joinToString("$")
    }

    fun matches(password: String, stored: String): Boolean {
        val parts = stored.split('$')
        if (parts.size != 4 || parts[0] != PREFIX) return false
        val iterations = parts[1].toIntOrNull() ?: return false
        val salt = Base64.getDecoder().decode(parts[2])
        val expected = Base64.getDecoder().decode(parts[3])
        return MessageDigest.isEqual(expected, pbkdf2(password, salt, iterations))
    }

    private fun pbkdf2(password: String, salt: ByteArray, iterations: Int): ByteArray {
        val spec = PBEKeySpec(password.toCharArray(), salt, iterations, HASH_BITS)
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            spec.clearPassword()
        }
    }
}
