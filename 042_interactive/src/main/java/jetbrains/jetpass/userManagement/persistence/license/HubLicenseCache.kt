package jetbrains.jetpass.userManagement.persistence.license

import jetbrains.jetpass.userManagement.persistence.dnq.XdLicenseSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.ring.license.InvalidLicenseException
import jetbrains.ring.license.License
import jetbrains.ring.license.reader.LicenseReader
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.size

/**
 * The licence of the user service (the licence settings of its root service), read from the
 * stored name and key. A read is kept until the stored name or key changes. Needs a transaction.
 */
class HubLicenseCache {

    private class Read(val name: String?, val key: String?, val license: License?, val error: String?)

    @Volatile
    private var last: Read? = null

    /** Checks against the current licence of the user service. */
    val hostLicenseChecker: HostLicenseChecker
        get() {
            val settings = XdLicenseSettings.all().asSequence().firstOrNull { it.service == XdRoots.rootService }
            val name = settings?.licenseName
            val key = settings?.license
            val read = last?.takeIf { it.name == name && it.key == key } ?: read(name, key).also { last = it }
            return HostLicenseChecker(read.license, read.error)
        }

    private fun read(name: String?, key: String?): Read {
        if (key.isNullOrBlank()) return Read(name, key, null, "No license is set")
        return try {
            Read(name, key, LicenseReader().read(name, key), null)
        } catch (e: Exception) {
            Read(name, key, null, e.message ?: "The license is invalid")
        }
    }

    /** Checks one licence; each check throws [InvalidLicenseException] when it fails. */
    class HostLicenseChecker(private val license: License?, private val error: String?) {

        /** Throws unless the licence is valid and has room for one more user. */
        fun checkAllowsMoreUsers() {
            val license = license ?: throw InvalidLicenseException(error ?: "The license is invalid")
            val limit = license.userCount
            if (limit != Int.MAX_VALUE && XdUser.all().size() >= limit) {
                throw InvalidLicenseException("The license allows no more than $limit users")
            }
        }
    }
}
