/*
 * Serves the backup settings at admin/databaseBackup/settings, binding the singleton resource to
 * the stored databaseBackupConfig entity.
 */
package jetbrains.youtrack.maintenance.backup

import javax.ws.rs.Path

import jetbrains.charisma.persistent.databaseBackupConfig
import jetbrains.exodus.database.TransientEntity
import jetbrains.youtrack.gaprest.YouTrackSingletonResource

@Path("admin/databaseBackup/settings")
class DatabaseBackupSettingsResource : YouTrackSingletonResource<DatabaseBackupSettings>(DatabaseBackupSettings::class) {
    override val value: TransientEntity
        get() = databaseBackupConfig
}
