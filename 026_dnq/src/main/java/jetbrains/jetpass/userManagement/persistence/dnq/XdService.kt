package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.size
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import jetbrains.ring.license.reader.LicenseReader
import java.net.URI
import java.security.MessageDigest
import java.util.Calendar

/**
 * A service (application) registered with the user service: an OAuth 2.0 client whose [uuid] is
 * its client id. Users log in to it through the user service.
 */
open class XdService(entity: Entity) : XdUUIDObject(entity), XdRoleHolder {
    var name: String by xdRequiredStringProp(trimmed = true)

    /** The key the service was registered with. */
    var key: String? by xdStringProp(trimmed = true)

    /** The kind of application the service is ("Dashboard", "YouTrack", ...). */
    var applicationName: String? by xdStringProp(trimmed = true)

    var homeUrl: String? by xdStringProp(trimmed = true)

    /** A trusted service needs no approval of its access by the users. */
    var trusted: Boolean by xdBooleanProp()

    /** The picture of the service (a URL or a data URI). */
    var iconURI: String? by xdStringProp()

    /** The secret the service authenticates with, kept as its digest. */
    private var secretDigest: String? by xdStringProp(dbName = "secret")

    /** The redirect URIs the service registered, one a line. */
    private var redirectUrisText: String? by xdStringProp(dbName = "redirectUris")

    /** The redirect URIs that were asked for and refused, with where and when, one a line. */
    private var untrustedRedirectUrisText: String? by xdStringProp(dbName = "untrustedRedirectUris")

    override val projectRoles: XdMutableQuery<XdProjectRole> by xdLink0_N(XdProjectRole, onDelete = OnDeletePolicy.CASCADE, onTargetDelete = OnDeletePolicy.CLEAR)

    /** The registered redirect URIs. */
    var redirectURIs: List<String>
        get() = redirectUrisText?.lines()?.filter { it.isNotBlank() } ?: emptyList()
        set(value) {
            redirectUrisText = value.map { it.trim() }.filter { it.isNotEmpty() }.distinct().joinToString("\n").ifEmpty { null }
        }

    /** Sets the secret; null removes it, and then no secret is valid. */
    fun setSecret(secret: String?) {
        secretDigest = secret?.let { digest(it) }
    }

    /** True if the service has a secret and [secret] is it. */
    fun isValidSecret(secret: String?): Boolean {
        val stored = secretDigest ?: return false
        return secret != null && MessageDigest.isEqual(stored.toByteArray(), digest(secret).toByteArray())
    }

    /**
     * True if the URI is one the service registered, or lies under one: it has the same scheme,
     * host and port, and its path starts with the registered path.
     */
    fun matchesRedirectUri(redirectUri: String): Boolean {
        val uri = parse(redirectUri) ?: return false
        return redirectURIs.any { registered ->
            registered == redirectUri || parse(registered)?.let { base ->
                base.scheme.equals(uri.scheme, ignoreCase = true) &&
                        base.host.equals(uri.host, ignoreCase = true) &&
                        effectivePort(base) == effectivePort(uri) &&
                        (uri.rawPath ?: "").startsWith((base.rawPath ?: "").removeSuffix("/"))
            } ?: false
        }
    }

    /** Remembers a redirect URI that was refused, with the address it came from and the time. */
    fun addUntrustedRedirectUri(redirectUri: String, remoteAddress: String?, time: Calendar) {
        val line = "${time.timeInMillis} ${remoteAddress ?: "-"} $redirectUri"
        val lines = (untrustedRedirectUrisText?.lines() ?: emptyList()).filter { it.isNotBlank() && !it.endsWith(" $redirectUri") }
        untrustedRedirectUrisText = (lines + line).takeLast(MAX_UNTRUSTED_REDIRECT_URIS).joinToString("\n")
    }

    /** The refused redirect URIs, the latest last. */
    val untrustedRedirectUris: List<String>
        get() = untrustedRedirectUrisText?.lines()?.filter { it.isNotBlank() }?.map { it.split(' ', limit = 3).last() } ?: emptyList()

    /** The home URL and the registered redirect URIs, as URIs (text that is no URI is left out). */
    val allRedirectUris: List<URI>
        get() = (listOfNotNull(homeUrl) + redirectURIs).distinct().mapNotNull { parse(it) }

    /** The licence settings entered for the service, if any. */
    val licenseSettings: XdLicenseSettings?
        get() = XdLicenseSettings.all().asSequence().firstOrNull { it.service == this }

    /**
     * True if the licence of the service lets the user use it: the licence entered for the
     * service (a service with none is covered by the licence of the user service itself) reads
     * as valid and its user count holds the registered users.
     */
    fun isLicensedFor(user: XdBaseUser): Boolean {
        val settings = licenseSettings ?: XdRoots.rootService.takeIf { it != this }?.licenseSettings ?: return false
        val key = settings.license
        if (key.isNullOrBlank()) return false
        val license = try {
            LicenseReader().read(settings.licenseName, key)
        } catch (e: Exception) {
            return false
        }
        val limit = license.userCount
        return limit == Int.MAX_VALUE || XdUser.all().size() <= limit
    }

    override val presentation: String get() = name

    private fun parse(uri: String): URI? = try {
        URI(uri)
    } catch (e: Exception) {
        null
    }

    private fun effectivePort(uri: URI): Int = when {
        uri.port >= 0 -> uri.port
        uri.scheme.equals("https", ignoreCase = true) -> 443
        uri.scheme.equals("http", ignoreCase = true) -> 80
        else -> -1
    }

    companion object : XdUUIDObjectNaturalEntityType<XdService>("JPService") {
        private const val MAX_UNTRUSTED_REDIRECT_URIS = 20

        fun new(name: String, homeUrl: String? = null): XdService = new {
            this.name = name
            this.homeUrl = homeUrl
        }

        private fun digest(secret: String): String =
                MessageDigest.getInstance("SHA-256").digest(secret.toByteArray(Charsets.UTF_8)).joinToString("") { String.format("%02x", it) }
    }
}

/** The user service itself, as a service of its own. */
class XdRootService(entity: Entity) : XdService(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdRootService>("JPRootService")
}
