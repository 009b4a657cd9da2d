/*
 * Wraps a Java key store held in an entity. Both import methods hand this storage's entity to
 * KeyStorageImpl, which does the import, and turn each returned entity into an XdStorageEntry; the
 * first passes no target entry.
 */
package jetbrains.youtrack.core.ssl

import java.io.InputStream
import java.security.KeyStore

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType

/**
 * Java KeyStore in entity form
 */
class XdKeyStorage(entity: Entity) : XdStorage(entity) {
    companion object : XdLegacyEntityType<KeyStorageImpl, XdKeyStorage>()

    fun import(store: KeyStore, password: String): Collection<XdStorageEntry> =
            (mpsType as KeyStorageImpl).importKeyStore(store, password, null, entity).map { XdStorageEntry(it) }

    fun importKeyStore(content: InputStream, password: String, storageEntry: XdStorageEntry?): Collection<XdStorageEntry> =
            (mpsType as KeyStorageImpl).importKeyStore(content, password, storageEntry?.entity, entity).map { XdStorageEntry(it) }
}
