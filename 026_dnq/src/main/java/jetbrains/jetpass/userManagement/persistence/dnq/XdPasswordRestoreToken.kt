package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.auth.module.core.dnq.xd.XdCoreAuthModule
import jetbrains.jetpass.dao.api.DataAccessException
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import org.joda.time.DateTime
import java.security.SecureRandom

/**
 * A one-time code that lets a user set a new password for the password details, until it expires.
 */
class XdPasswordRestoreToken(entity: Entity) : XdUUIDObject(entity) {
    var code: String by xdRequiredStringProp(unique = true)

    var user: XdBaseUser by xdLink1(XdBaseUser, onTargetDelete = OnDeletePolicy.CASCADE)

    var details: XdPasswordUserDetails by xdLink1(XdPasswordUserDetails, onTargetDelete = OnDeletePolicy.CASCADE)

    /** The address the code was sent to, if it was mailed. */
    var email: String? by xdStringProp()

    /** The time the code expires, in milliseconds. */
    var expires: Long by xdLongProp()

    /** If set, using the code proves that [email] is the user's. */
    var verifiesEmail: Boolean by xdBooleanProp()

    val isExpired: Boolean get() = expires < System.currentTimeMillis()

    /**
     * Sets the new password and uses the code up; gives the details, to log the user in. A code
     * that came by mail also verifies the address it came to.
     */
    fun restorePassword(password: String): XdPasswordUserDetails {
        if (isExpired) {
            delete()
            throw invalidCode()
        }
        val details = this.details
        details.plainPassword = password
        details.passwordChangeRequired = false
        if (verifiesEmail) {
            val address = email
            details.email?.takeIf { it.email.equals(address, ignoreCase = true) }?.verify()
            user.profile.email?.takeIf { it.email.equals(address, ignoreCase = true) }?.verify()
        }
        delete()
        return details
    }

    companion object : XdUUIDObjectNaturalEntityType<XdPasswordRestoreToken>("JPPasswordRestoreToken") {
        private const val CODE_BYTES = 24
        private const val MAIL_EXPIRATION_MILLIS = 24L * 60 * 60 * 1000
        private val random = SecureRandom()

        private fun newCode(): String {
            val bytes = ByteArray(CODE_BYTES)
            random.nextBytes(bytes)
            return bytes.joinToString("") { String.format("%02x", it) }
        }

        private fun invalidCode() = DataAccessException("The password restore code is invalid or expired").apply {
            code = "hub-auth-password-restore-invalid-code"
        }

        /** A code for the details of the user, valid until [expires]. */
        fun createToken(user: XdBaseUser, details: XdBaseUserDetails, email: String?, expires: DateTime, verifiesEmail: Boolean): XdPasswordRestoreToken {
            val passwordDetails = details as? XdPasswordUserDetails
                    ?: throw DataAccessException("${details.presentation} have no password to restore")
            return new {
                this.code = newCode()
                this.user = user
                this.details = passwordDetails
                this.email = email
                this.expires = expires.millis
                this.verifiesEmail = verifiesEmail
            }
        }

        /**
         * A code for the user whose address this is (in the profile or in the login details of
         * the service's own module), to be mailed there.
         */
        fun createToken(email: String): XdPasswordRestoreToken {
            val details = XdLoginUserDetails.all().asSequence().firstOrNull { details ->
                details.authModule == XdCoreAuthModule.instance && (
                        details.email?.email.equals(email, ignoreCase = true) ||
                                details.emailContacts.asSequence().any { it.email.equals(email, ignoreCase = true) } ||
                                details.user.profile.email?.email.equals(email, ignoreCase = true))
            } ?: throw DataAccessException("There is no user with email $email").apply { code = "hub-auth-password-restore-unknown-email" }
            return createToken(details.user, details, email, DateTime.now().plus(MAIL_EXPIRATION_MILLIS), true)
        }

        /** The code's token; throws if the code is unknown or expired. */
        fun findToken(code: String): XdPasswordRestoreToken {
            val token = all().asSequence().firstOrNull { it.code == code } ?: throw invalidCode()
            if (token.isExpired) throw invalidCode()
            return token
        }
    }
}
