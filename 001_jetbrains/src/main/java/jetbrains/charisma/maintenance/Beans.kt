package jetbrains.charisma.maintenance

import jetbrains.charisma.persistent.DatabaseBackupFolder
import jetbrains.springframework.configuration.runtime.ServiceLocator

/**
 * Resolved on every call; the cast fails if "backupFolder" has another type.
 */
fun getBackupFolder(): DatabaseBackupFolder = ServiceLocator.getBean("backupFolder") as DatabaseBackupFolder
