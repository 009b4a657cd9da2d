package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.api.authority.module.LoginContext
import jetbrains.jetpass.api.authority.profile.EmailContact
import jetbrains.jetpass.auth.module.core.dnq.xd.XdCoreAuthModule
import jetbrains.jetpass.dao.api.NotUniqueFieldException
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.query
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdChild0_1
import kotlinx.dnq.xdChild1
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

/** A user account: a registered user or the guest. */
abstract class XdBaseUser(entity: Entity) : XdUUIDObject(entity), XdRoleHolder {
    var login: String by xdRequiredStringProp(trimmed = true)

    /** A banned user can't log in. */
    var banned: Boolean by xdBooleanProp()

    var banReason: String? by xdStringProp()

    /** The name the user is shown by. */
    var visibleName: String? by xdStringProp(trimmed = true)

    /** The name the user is shown by; the login if the user has no [visibleName]. */
    val name: String get() = visibleName ?: login

    /** The user's contacts. */
    val profile: XdUserProfile by xdChild1(XdUserProfile::user)

    /** The ways the user logs in: one per auth module. */
    val details: XdMutableQuery<XdBaseUserDetails> by xdChildren0_N(XdBaseUserDetails::user)

    override val projectRoles: XdMutableQuery<XdProjectRole> by xdLink0_N(XdProjectRole, onDelete = OnDeletePolicy.CASCADE, onTargetDelete = OnDeletePolicy.CLEAR)

    /** Ids the user had before (in other services or before a merge). */
    val history: XdMutableQuery<XdHistoryUUID> by xdLink0_N(XdHistoryUUID, onDelete = OnDeletePolicy.CASCADE, onTargetDelete = OnDeletePolicy.CLEAR)

    /** The time of the last access, in milliseconds. */
    var lastAccessTime: Long by xdLongProp()

    /** True if the user has the low-level administration permission in the global project. */
    val isAdmin: Boolean get() = hasGlobalPermission(ADMIN_PERMISSION_KEY)

    override val presentation: String get() = login

    companion object : XdUUIDObjectNaturalEntityType<XdBaseUser>("JPAbstractUser")
}

/** A registered user. */
class XdUser(entity: Entity) : XdBaseUser(entity) {
    /** The user's answer to the end-user agreement, if the user gave one. */
    var endUserAgreementConsent: XdEndUserAgreementConsent? by xdLink0_1(XdEndUserAgreementConsent, onDelete = OnDeletePolicy.CASCADE, onTargetDelete = OnDeletePolicy.CLEAR)

    override val presentation: String get() = visibleName ?: login

    companion object : XdUUIDObjectNaturalEntityType<XdUser>("JPUser") {
        /** A new user with the login and an empty profile. */
        fun new(login: String): XdUser = new {
            this.login = login
            val owner = this
            XdUserProfile.new { user = owner }
        }

        /**
         * Registers a user who logs in to the service's own module with the login and password;
         * the address is not verified yet. Gives the login details of the user.
         */
        fun register(name: String?, email: String?, login: String, password: String, context: LoginContext): XdLoginUserDetails {
            if (isLoginUsed(login)) {
                throw NotUniqueFieldException("login", "Login $login is already in use").apply { code = "hub-auth-login-used" }
            }
            val user = new(login)
            user.visibleName = name?.takeIf { it.isNotBlank() } ?: login
            user.lastAccessTime = System.currentTimeMillis()
            if (!email.isNullOrBlank()) {
                user.profile.createOrUpdateEmail(email.trim(), false)
            }
            val details = XdLoginUserDetails.new(login, password, XdCoreAuthModule.instance)
            details.createOrUpdateEmailContact(email, false)
            user.details.add(details)
            return details
        }

        /** True if a user (registered or guest) has the login, ignoring case. */
        fun isLoginUsed(login: String): Boolean = isLoginUsed(login, null)

        /** True if a user other than the one with the id [exceptUserId] has the login, ignoring case. */
        fun isLoginUsed(login: String, exceptUserId: String?): Boolean =
                XdBaseUser.all().asSequence().any { it.login.equals(login, ignoreCase = true) && it.uuid != exceptUserId }
    }
}

/** The guest: the user of requests that carry no credentials. */
class XdGuestUser(entity: Entity) : XdBaseUser(entity) {
    override val presentation: String get() = "Guest"

    companion object : XdUUIDObjectNaturalEntityType<XdGuestUser>("JPGuestUser") {
        const val GUEST_LOGIN = "guest"

        fun new(): XdGuestUser = new {
            login = GUEST_LOGIN
            val owner = this
            XdUserProfile.new { user = owner }
        }
    }
}

/** The contacts of a user. */
class XdUserProfile(entity: Entity) : XdUUIDObject(entity) {
    var user: XdBaseUser by xdParent(XdBaseUser::profile)

    /** The user's primary e-mail address. */
    var email: XdEmailContact? by xdLink0_1(XdEmailContact, onDelete = OnDeletePolicy.CASCADE, onTargetDelete = OnDeletePolicy.CLEAR)

    var jabber: XdJabberContact? by xdLink0_1(XdJabberContact, onDelete = OnDeletePolicy.CASCADE, onTargetDelete = OnDeletePolicy.CLEAR)

    /** The user's picture, if any. */
    var avatar: XdAvatar? by xdLink0_1(XdAvatar, onDelete = OnDeletePolicy.CASCADE, onTargetDelete = OnDeletePolicy.CLEAR)

    /** True once a message asking to verify [email] was sent. */
    var isEmailVerificationMessageSent: Boolean by xdBooleanProp()

    /** Sets the primary address; a changed address is not verified unless [verified] says so. */
    fun createOrUpdateEmail(address: String?, verified: Boolean) {
        val current = email
        when {
            address == null -> email = null
            current == null -> email = XdEmailContact.new(address, verified, true)
            current.email != address -> {
                current.email = address
                current.verified = verified
                isEmailVerificationMessageSent = false
            }
            verified -> current.verified = true
        }
    }

    companion object : XdUUIDObjectNaturalEntityType<XdUserProfile>("JPUserProfile")
}

/** The answer of a user to the end-user agreement. */
class XdEndUserAgreementConsent(entity: Entity) : XdUUIDObject(entity) {
    var isAccepted: Boolean by xdBooleanProp()

    /** The major version of the agreement the answer was given to. */
    var majorVersion: Long by xdLongProp()

    var minorVersion: Long by xdLongProp()

    /** The time of the answer, in milliseconds. */
    var timestamp: Long by xdLongProp()

    companion object : XdUUIDObjectNaturalEntityType<XdEndUserAgreementConsent>("JPEndUserAgreementConsent")
}

/** Why an entity has an id in its history. */
enum class XdMergeAction {
    /** Another entity with the id was merged into this one. */
    MERGE,
    /** The entity with the id was deleted. */
    DELETE
}

/** An id an entity had before (its own [uuid]), and why it changed. */
class XdHistoryUUID(entity: Entity) : XdUUIDObject(entity) {
    private var actionName: String? by xdStringProp(dbName = "action")

    var action: XdMergeAction
        get() = actionName?.let { XdMergeAction.valueOf(it) } ?: XdMergeAction.MERGE
        set(value) {
            actionName = value.name
        }

    companion object : XdUUIDObjectNaturalEntityType<XdHistoryUUID>("JPHistoryUUID") {
        fun new(uuid: String, action: XdMergeAction): XdHistoryUUID = new {
            this.uuid = uuid
            this.action = action
        }
    }
}

/**
 * How a user logs in with one auth module: the module, and the data the module knows the user by.
 */
abstract class XdBaseUserDetails(entity: Entity) : XdUUIDObject(entity) {
    var user: XdBaseUser by xdParent(XdBaseUser::details)

    private var authModuleLink: XdAuthModule? by xdLink0_1(XdAuthModule, dbPropertyName = "authModule", onTargetDelete = OnDeletePolicy.CASCADE)

    /** The auth module the details belong to. */
    open val authModule: XdAuthModule? get() = authModuleLink

    /** The e-mail address the auth module gave for the user. */
    var email: XdEmailContact? by xdLink0_1(XdEmailContact, onDelete = OnDeletePolicy.CASCADE, onTargetDelete = OnDeletePolicy.CLEAR)

    /** The picture the auth module gives for the user, if any. */
    open val avatar: XdAvatar? get() = null

    /**
     * The secret of the login sessions of these details: sessions made with an older secret are
     * no longer valid once it changes (see [generateSecret]).
     */
    private var sessionSecret: String? by xdStringProp(dbName = "secret")

    /**
     * The secret of the login sessions made with these details, made on first use. A new secret
     * ends all sessions made before.
     */
    fun generateSecret(): String {
        sessionSecret?.let { return it }
        val bytes = ByteArray(SECRET_BYTES)
        java.security.SecureRandom().nextBytes(bytes)
        val secret = java.util.Base64.getEncoder().encodeToString(bytes)
        sessionSecret = secret
        return secret
    }

    /** Ends all login sessions made with these details. */
    fun resetSecret() {
        sessionSecret = null
    }

    /**
     * Fills the details made for the module: the e-mail address of [emailContact], verified if
     * [verified] says so.
     */
    fun init(module: XdAuthModule?, emailContact: EmailContact?, verified: Boolean) {
        authModuleLink = module
        val address = emailContact?.email
        if (!address.isNullOrBlank()) {
            email = XdEmailContact.new(address.trim(), verified)
        }
    }

    /** Sets the e-mail address of the details, keeping its verification if it did not change. */
    fun createOrUpdateEmailContact(address: String?, verified: Boolean) {
        val current = email
        when {
            address.isNullOrBlank() -> email = null
            current == null -> email = XdEmailContact.new(address.trim(), verified)
            current.email != address.trim() -> {
                current.email = address.trim()
                current.verified = verified
            }
            verified -> current.verified = true
        }
    }

    override val presentation: String get() = "${authModule?.name ?: entity.type} details of ${user.login}"

    companion object : XdUUIDObjectNaturalEntityType<XdBaseUserDetails>("JPUserDetails") {
        private const val SECRET_BYTES = 32
    }
}

/** A picture of a user. */
abstract class XdAvatar(entity: Entity) : XdUUIDObject(entity) {
    var user: XdBaseUser? by xdLink0_1(XdBaseUser, onTargetDelete = OnDeletePolicy.CASCADE)

    /** The URL the picture is shown from. */
    abstract val avatarUrl: String?

    /**
     * The URL the picture is shown from at the size asked for (null: the stored size). Pictures
     * are given at their stored size (a stored one is at most [XdDataAvatar.MAX_WIDTH] x
     * [XdDataAvatar.MAX_HEIGHT]); the viewer scales them to the size.
     */
    fun getAvatarURL(width: Int?, height: Int?): String? = avatarUrl

    companion object : XdUUIDObjectNaturalEntityType<XdAvatar>("JPAvatar")
}

/** A picture found at a URL (e.g. given by an external auth module). */
class XdURLAvatar(entity: Entity) : XdAvatar(entity) {
    var url: String by xdRequiredStringProp(trimmed = true)

    override val avatarUrl: String? get() = url

    companion object : XdUUIDObjectNaturalEntityType<XdURLAvatar>("JPURLAvatar") {
        fun new_(user: XdBaseUser?, url: String): XdURLAvatar = new {
            this.user = user
            this.url = url
        }
    }
}

/** A picture stored in the service. */
class XdDataAvatar(entity: Entity) : XdAvatar(entity) {
    var file: XdFile by kotlinx.dnq.xdLink1(XdFile, onDelete = OnDeletePolicy.CASCADE, onTargetDelete = OnDeletePolicy.CASCADE)

    /** The stored picture as a data URI. */
    override val avatarUrl: String? get() = file.dataURI

    companion object : XdUUIDObjectNaturalEntityType<XdDataAvatar>("JPDataAvatar") {
        const val MAX_WIDTH = 256
        const val MAX_HEIGHT = 256

        /** Scales the picture down to the size avatars are stored in. */
        fun resize(file: XdFile) = file.resize(MAX_WIDTH, MAX_HEIGHT)
    }
}
