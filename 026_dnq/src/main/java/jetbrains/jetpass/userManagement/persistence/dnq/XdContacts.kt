package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import java.security.SecureRandom

/** An e-mail address of a user, and whether the user proved it is theirs. */
class XdEmailContact(entity: Entity) : XdUUIDObject(entity) {
    var email: String by xdRequiredStringProp(trimmed = true)

    var verified: Boolean by xdBooleanProp()

    /** The address the user's profile shows (as opposed to the addresses of login details). */
    var isPrimary: Boolean by xdBooleanProp()

    val isVerified: Boolean get() = verified

    /** The code the last verification mail to the address carried; null once it is verified. */
    var verificationCode: String? by xdStringProp()

    /** Marks the address as proved to be the user's. */
    fun verify() {
        verified = true
        verificationCode = null
    }

    /** A new code for a verification mail to the address; the code of an earlier mail is no longer valid. */
    fun newVerificationCode(): String {
        val bytes = ByteArray(CODE_BYTES)
        random.nextBytes(bytes)
        val code = bytes.joinToString("") { String.format("%02x", it) }
        verificationCode = code
        return code
    }

    /** The user whose profile or login details have the address; null if none has. */
    val user: XdBaseUser?
        get() = XdUserProfile.all().asSequence().firstOrNull { it.email == this }?.user
                ?: XdBaseUserDetails.all().asSequence().firstOrNull { it.email == this }?.user

    /** The part of the address before the "@". */
    val userName: String get() = email.substringBefore('@')

    override val presentation: String get() = email

    companion object : XdUUIDObjectNaturalEntityType<XdEmailContact>("JPEmailContact") {
        private const val CODE_BYTES = 24
        private val random = SecureRandom()

        fun new(email: String, verified: Boolean, isPrimary: Boolean = false): XdEmailContact = new {
            this.email = email
            this.verified = verified
            this.isPrimary = isPrimary
        }
    }
}

/** A Jabber (XMPP) address of a user. */
class XdJabberContact(entity: Entity) : XdUUIDObject(entity) {
    var jabber: String by xdRequiredStringProp(trimmed = true)

    var verified: Boolean by xdBooleanProp()

    override val presentation: String get() = jabber

    companion object : XdUUIDObjectNaturalEntityType<XdJabberContact>("JPJabberContact")
}
