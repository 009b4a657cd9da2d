/*
 * Exposes a stored backup error entity to the REST layer with its message and its date, and takes
 * its persistent class from the store's class cache.
 */
package jetbrains.youtrack.maintenance.backup

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl

import jetbrains.charisma.main.long_nullable
import jetbrains.charisma.persistent.DatabaseBackupErrorImpl
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.gaprest.db.MpsDatabaseEntity

open class BackupError : MpsDatabaseEntity() {
    override val mpsClass: DatabaseBackupErrorImpl
        get() {
            // The cast requires the entity's store to be a TransientEntityStoreImpl; any other
            // store type throws ClassCastException.
            val store = (entity.store as TransientEntityStoreImpl)
            return store.getCachedPersistentClassInstance(DatabaseBackupErrorImpl::class.java) as DatabaseBackupErrorImpl
        }
    val errorMessage: String? by string()
    val date: Long? by long_nullable()
}
