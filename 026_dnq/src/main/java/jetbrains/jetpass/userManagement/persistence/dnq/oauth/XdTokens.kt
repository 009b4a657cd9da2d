package jetbrains.jetpass.userManagement.persistence.dnq.oauth

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/** Random token values and the digests they are stored as. */
internal object TokenSecrets {
    private val random = SecureRandom()

    fun newSecret(bytes: Int = 32): String {
        val data = ByteArray(bytes)
        random.nextBytes(data)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data)
    }

    fun digest(secret: String): String =
            MessageDigest.getInstance("SHA-256").digest(secret.toByteArray(Charsets.UTF_8)).joinToString("") { String.format("%02x", it) }
}

/**
 * A token a user made for a client to call the services as the user, without logging in. Its
 * secret is kept as a digest only.
 */
class XdPermanentToken(entity: Entity) : XdUUIDObject(entity) {
    var name: String by xdRequiredStringProp(trimmed = true)

    /** The login of the user when the token was made; the token carries it too. */
    var username: String by xdRequiredStringProp()

    var user: XdBaseUser by xdLink1(XdBaseUser, onTargetDelete = OnDeletePolicy.CASCADE)

    /** The services the token may be used with. */
    val scope: XdMutableQuery<XdService> by xdLink0_N(XdService, onTargetDelete = OnDeletePolicy.CLEAR)

    private var secretDigest: String by xdRequiredStringProp(unique = true, dbName = "secret")

    /** The time the token was made, in milliseconds. */
    var created: Long by xdLongProp()

    /** The time the token was last used, in milliseconds. */
    var lastAccess: Long by xdLongProp()

    companion object : XdUUIDObjectNaturalEntityType<XdPermanentToken>("JPPermanentToken") {
        /** Makes a token with the given secret (the part of the token value that proves it). */
        fun new(user: XdBaseUser, name: String, secret: String, scope: Iterable<XdService>): XdPermanentToken = new {
            this.user = user
            this.username = user.login
            this.name = name
            this.secretDigest = TokenSecrets.digest(secret)
            this.created = System.currentTimeMillis()
            scope.forEach { this.scope.add(it) }
        }

        /** The token with the secret, or null. */
        fun find(secret: String): XdPermanentToken? =
                all().query(XdPermanentToken::secretDigest eq TokenSecrets.digest(secret)).firstOrNull()
    }
}

/**
 * A refresh token: a client may get new access tokens of the user for the [scope] with it. The
 * value is given to the client once and kept as a digest only.
 */
class XdRefreshToken(entity: Entity) : XdUUIDObject(entity) {
    var user: XdBaseUser by xdLink1(XdBaseUser, onTargetDelete = OnDeletePolicy.CASCADE)

    var client: XdService by xdLink1(XdService, onTargetDelete = OnDeletePolicy.CASCADE)

    val scope: XdMutableQuery<XdService> by xdLink0_N(XdService, onTargetDelete = OnDeletePolicy.CLEAR)

    private var tokenDigest: String by xdRequiredStringProp(unique = true, dbName = "token")

    var created: Long by xdLongProp()

    /** The time the token was last used, in milliseconds. */
    var lastAccess: Long by xdLongProp()

    /** True if every service asked for is in the scope of the token. */
    fun matches(requestedScope: Collection<XdService>): Boolean {
        val granted = scope.asSequence().toSet()
        return granted.containsAll(requestedScope)
    }

    /** Notes that the token was used now. */
    fun access() {
        lastAccess = System.currentTimeMillis()
    }

    companion object : XdUUIDObjectNaturalEntityType<XdRefreshToken>("JPRefreshToken") {
        /** Makes a refresh token and returns its value (the only time it is known). */
        fun emit(user: XdBaseUser, client: XdService, scope: Iterable<XdService>): String {
            val value = TokenSecrets.newSecret()
            new {
                this.user = user
                this.client = client
                this.tokenDigest = TokenSecrets.digest(value)
                this.created = System.currentTimeMillis()
                this.lastAccess = created
                scope.forEach { this.scope.add(it) }
            }
            return value
        }

        /** The refresh token with the value, or null. */
        fun getAccessToken(value: String): XdRefreshToken? =
                all().query(XdRefreshToken::tokenDigest eq TokenSecrets.digest(value)).firstOrNull()
    }
}

/** The services a user let a client use on the user's behalf. */
class XdApprovedScope(entity: Entity) : XdUUIDObject(entity) {
    var user: XdUser by xdLink1(XdUser, onTargetDelete = OnDeletePolicy.CASCADE)

    var client: XdService by xdLink1(XdService, onTargetDelete = OnDeletePolicy.CASCADE)

    val scope: XdMutableQuery<XdService> by xdLink0_N(XdService, onTargetDelete = OnDeletePolicy.CLEAR)

    /** The time of the last approval, in milliseconds. */
    var approved: Long by xdLongProp()

    companion object : XdUUIDObjectNaturalEntityType<XdApprovedScope>("JPApprovedScope") {
        private fun of(user: XdUser, client: XdService): XdApprovedScope? =
                all().asSequence().firstOrNull { it.user == user && it.client == client }

        /** The approval of the client by the user, if it covers all the services; else null. */
        fun find(user: XdUser, client: XdService, scope: Sequence<XdService>): XdApprovedScope? =
                of(user, client)?.takeIf { approval -> approval.scope.asSequence().toSet().containsAll(scope.toList()) }

        /** Records that the user let the client use the services (in addition to those approved before). */
        fun createOrUpdate(client: XdService, user: XdUser, scope: Sequence<XdService>): XdApprovedScope {
            val approval = of(user, client) ?: new {
                this.user = user
                this.client = client
            }
            val granted = approval.scope.asSequence().toSet()
            scope.filter { it !in granted }.forEach { approval.scope.add(it) }
            approval.approved = System.currentTimeMillis()
            return approval
        }
    }
}
