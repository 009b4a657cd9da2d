/*
 * Persistent key store with a unique name, its serialized bytes as a blob and its child entries.
 */
package jetbrains.youtrack.core.ssl

import java.security.KeyStore

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType

import kotlinx.dnq.XdEntity
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdRequiredBlobProp
import kotlinx.dnq.xdRequiredStringProp

open class XdStorage(entity: Entity) : XdEntity(entity) {
    companion object : XdLegacyEntityType<StorageImpl, XdStorage>()

    var name by xdRequiredStringProp(unique = true)
    var storageBytes by xdRequiredBlobProp()
    val entries by xdChildren0_N(XdStorageEntry::storage)
    /**
     * The KeyStore is rebuilt from the entity on every access.
     */
    val store: KeyStore
        get() = mpsType.getStore(entity)
}
