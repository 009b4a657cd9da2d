/*
 * Persistent record for one named entry inside a storage, linked to its parent storage, with an
 * optional keystore alias; the certificate and key are not stored as properties but fetched anew
 * on each read.
 */
package jetbrains.youtrack.core.ssl

import java.security.Key
import java.security.cert.Certificate

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType

import kotlinx.dnq.XdEntity
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

class XdStorageEntry(entity: Entity) : XdEntity(entity) {
    companion object : XdLegacyEntityType<StorageEntryImpl, XdStorageEntry>()

    var name by xdRequiredStringProp()
    var keystoreAlias by xdStringProp()
    var storage: XdStorage by xdParent(XdStorage::entries)

    val certificate: Certificate
        get() = mpsType.getCertificate(this.entity)

    /**
     * Reads the key from the parent storage's store by this entry's alias, using the shared
     * default password chars.
     */
    val key: Key
        get() = storage.store.getKey(keystoreAlias, KeyStorageImpl.DEFAULT_PASSWORD_CHARS)
}
