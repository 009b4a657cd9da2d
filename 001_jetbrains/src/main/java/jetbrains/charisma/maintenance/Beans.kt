/*
 * Exposes the database backup folder by looking up the "backupFolder" bean on every read.
 */
package jetbrains.charisma.maintenance

import jetbrains.charisma.persistent.DatabaseBackupFolder
import jetbrains.springframework.configuration.runtime.ServiceLocator

val backupFolder: DatabaseBackupFolder get() = ServiceLocator.getBean("backupFolder") as DatabaseBackupFolder
