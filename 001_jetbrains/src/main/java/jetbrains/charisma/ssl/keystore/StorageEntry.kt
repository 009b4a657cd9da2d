/*
 * REST view of a key storage entry that exposes only its name, resolving its persistent class
 * through the entity store's cache.
 */
package jetbrains.charisma.ssl.keystore

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.core.ssl.StorageEntryImpl
import jetbrains.youtrack.gaprest.db.MpsDatabaseEntity
import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl

open class StorageEntry : MpsDatabaseEntity() {
    /**
     * This assumes the entity's store is a TransientEntityStoreImpl, and the cast throws if it is
     * not.
     */
    override val mpsClass: StorageEntryImpl
        get() = (entity.store as TransientEntityStoreImpl).getCachedPersistentClassInstance(StorageEntryImpl::class.java) as StorageEntryImpl

    var name: String? by string()

    /**
     * Only name is copied, and any other fields of the incoming entity are ignored.
     */
    override fun updateFrom(that: Entity) {
        apply(that, StorageEntry::name)
    }
}
