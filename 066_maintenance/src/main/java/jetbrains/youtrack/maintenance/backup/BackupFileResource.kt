/*
 * Serves one backup file. Getting it returns the file, setting it to null deletes it from disk,
 * and any other value is rejected. While a backup is running, deleting the first file in the
 * folder listing is refused, because that file is treated as the backup still being written.
 * Deletion requires admin update permission.
 */
package jetbrains.youtrack.maintenance.backup

import jetbrains.charisma.maintenance.backupFolder
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.assertAccess
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.EntityGetter
import jetbrains.gap.resource.components.EntityRemover
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.exception.LocalizedBadRequestException

@Suppress("unused")
class BackupFileResource(val file: BackupFile) : EntityGetter<Entity>, EntityRemover<Entity> {

    override fun doGet(): Entity? {
        return file
    }

    override fun doSet(value: Entity?): Entity? {
        if (value == null) {
            if (BackupStatus.INSTANCE.backupInProgress) {
                val backups = backupFolder.listBackupFiles()
                // Only the first listed file is checked, so this depends on listBackupFiles
                // putting the backup in progress first.
                val unfinishedBackup = backups.firstOrNull()
                // java.io.File equality compares path names, so this matches only the same path,
                // not the same contents.
                if (unfinishedBackup != null && unfinishedBackup == file.file) {
                    throw LocalizedBadRequestException("Resources.cannot_delete_unfinished_backup")
                }
            }

            file.file.delete()
            return null
        } else {
            throw LocalizedBadRequestException("Resources.cant_edit_backup_file")
        }
    }

    override fun assertDeleteAccess() {
        assertAccess(loggedInUser.hasPermission(Permission.ADMIN_UPDATE_APP))
    }
}
