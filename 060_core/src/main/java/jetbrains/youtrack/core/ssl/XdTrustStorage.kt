/*
 * Adds trusted certificates, given as a stream or as text, to this storage by passing the storage
 * entity to mpsType and converting the returned entity to an XdStorageEntry.
 */
package jetbrains.youtrack.core.ssl

import java.io.InputStream

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType

import kotlinx.dnq.toXd

class XdTrustStorage(entity: Entity) : XdStorage(entity) {
    companion object : XdLegacyEntityType<TrustStorageImpl, XdTrustStorage>()

    /**
     * A null storageEntry is passed on as null; a null result becomes an IllegalArgumentException
     * naming the alias.
     */
    fun addTrustedCert(cert: InputStream, alias: String, storageEntry: XdStorageEntry?): XdStorageEntry {
        return mpsType.addTrustedCert(cert, alias, storageEntry?.entity, entity)?.toXd<XdStorageEntry>()
            ?: throw IllegalArgumentException("Certificate for alias '$alias' could not be added")
    }

    /**
     * Text form of the stream overload, with the same null handling.
     */
    fun addTrustedCert(cert: String, alias: String, storageEntry: XdStorageEntry?): XdStorageEntry {
        return mpsType.addTrustedCert(cert, alias, storageEntry?.entity, entity)?.toXd<XdStorageEntry>()
            ?: throw IllegalArgumentException("Certificate for alias '$alias' could not be added")
    }
}
