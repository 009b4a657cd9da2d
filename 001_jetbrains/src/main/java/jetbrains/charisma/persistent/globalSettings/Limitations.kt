/*
 * Reports storage limits as a secured entity backed by the database backup configuration record,
 * combining live free disk space with a stored time-to-exhaust value; only admins with update
 * rights can read it, and it can never be deleted.
 */
package jetbrains.charisma.persistent.globalSettings

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import jetbrains.charisma.persistent.DatabaseBackupConfigImpl
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.metadata.long
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.MpsDatabaseEntity
import jetbrains.youtrack.gaprest.persistentEntityStore

class Limitations : MpsDatabaseEntity(), Secured {
    override val mpsClass: DatabaseBackupConfigImpl
        get() = (entity.store as TransientEntityStoreImpl).getCachedPersistentClassInstance(DatabaseBackupConfigImpl::class.java) as DatabaseBackupConfigImpl

    /**
     * Read from the persistent store on every access, so it reflects current disk state rather
     * than a stored value.
     */
    val usableSpace: Long
        get() = persistentEntityStore.usableSpace
    val timeToExhaustDisk by long()

    override fun canAccess(): Boolean {
        return loggedInUser.hasPermission(Permission.ADMIN_UPDATE_APP)
    }

    /**
     * Returning false unconditionally blocks deletion for every caller, including admins.
     */
    override fun canDelete(): Boolean {
        return false
    }

}
