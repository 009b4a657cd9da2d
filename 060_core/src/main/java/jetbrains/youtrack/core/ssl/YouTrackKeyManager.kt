/*
 * Key manager that wraps another X509KeyManager and pins it to one alias, the storage entry's
 * keystoreAlias or null without an entry. Server and client alias choice returns that alias
 * whatever key types, issuers or socket are given, and key or chain lookups reach the delegate
 * only after checkAlias accepts the requested alias.
 */
package jetbrains.youtrack.core.ssl

import java.net.Socket
import java.security.Principal
import java.security.PrivateKey
import java.security.cert.X509Certificate

import javax.net.ssl.X509KeyManager

class YouTrackKeyManager(
    private val delegate: X509KeyManager,
    storageEntry: XdStorageEntry?
) : X509KeyManager {
    private val alias = storageEntry?.keystoreAlias

    override fun getPrivateKey(alias: String): PrivateKey {
        checkAlias(alias)
        return delegate.getPrivateKey(alias)
    }

    override fun getCertificateChain(alias: String): Array<X509Certificate> {
        checkAlias(alias)
        return delegate.getCertificateChain(alias)
    }

    override fun chooseServerAlias(string: String?, array: Array<Principal>?, socket: Socket?) = alias

    override fun getServerAliases(string: String?, array: Array<Principal>?): Array<String?> = arrayOf(alias)

    override fun chooseClientAlias(array: Array<String>?, array1: Array<Principal>?, socket: Socket?) = alias

    override fun getClientAliases(string: String?, array: Array<Principal>?): Array<String?> = arrayOf(alias)

    /**
     * require throws IllegalArgumentException for any other alias; when the pinned alias is null,
     * every lookup fails.
     */
    private fun checkAlias(alias: String) {
        require(alias == this.alias) { "No entry under alias '$alias' or it's illegal to use it in this context" }
    }
}
