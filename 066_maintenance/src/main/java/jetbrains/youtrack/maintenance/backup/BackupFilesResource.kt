/*
 * Lists backup files under the admin database backup path. Each file in the backup folder is
 * paired with any error recorded for it, and each element is handed to a BackupFileResource for
 * reading and deletion. Listing requires admin read permission, checked before the folder is read.
 */
package jetbrains.youtrack.maintenance.backup

import javax.ws.rs.Path

import jetbrains.charisma.maintenance.backupFolder
import jetbrains.charisma.persistent.DatabaseBackupConfigImpl
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.assertAccess
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.gap.resource.components.SequenceGetter
import jetbrains.youtrack.core.security.Permission

@Path("admin/databaseBackup/backups")
@Suppress("unused")
class BackupFilesResource : SequenceGetter<BackupFile> {
    override fun getAll(): Sequence<BackupFile> {
            assertAccess(loggedInUser.hasPermission(Permission.ADMIN_READ_APP))
            // The listing is built as a complete list, with an error lookup per file, before it is
            // turned into a sequence.
            return backupFolder.listBackupFiles().map { BackupFile(it, DatabaseBackupConfigImpl.getErrorForBackupFile(it)) }.asSequence()
        }

    override fun getElementResource(element: BackupFile): Any {
        return BackupFileResource(element)
    }
}
