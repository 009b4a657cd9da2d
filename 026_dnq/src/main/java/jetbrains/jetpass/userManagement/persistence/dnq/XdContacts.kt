package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdRequiredStringProp

/** An e-mail address of a user, and whether the user proved it is theirs. */
class XdEmailContact(entity: Entity) : XdUUIDObject(entity) {
    var email: String by xdRequiredStringProp(trimmed = true)

    var verified: Boolean by xdBooleanProp()

    /** The address the user's profile shows (as opposed to the addresses of login details). */
    var isPrimary: Boolean by xdBooleanProp()

    val isVerified: Boolean get() = verified

    /** Marks the address as proved to be the user's. */
    fun verify() {
        verified = true
    }

    /** The user whose profile or login details have the address; null if none has. */
    val user: XdBaseUser?
        get() = XdUserProfile.all().asSequence().firstOrNull { it.email == this }?.user
                ?: XdBaseUserDetails.all().asSequence().firstOrNull { it.email == this }?.user

    /** The part of the address before the "@". */
    val userName: String get() = email.substringBefore('@')

    override val presentation: String get() = email

    companion object : XdUUIDObjectNaturalEntityType<XdEmailContact>("JPEmailContact") {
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
