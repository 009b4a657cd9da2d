/*
 * Looks up the "backupBean" bean from ServiceLocator on every read, without caching it.
 */
@file:JvmName("BackupStatusKt")

package jetbrains.youtrack.maintenance.backup

import jetbrains.charisma.maintenance.CancellableBackupBean
import jetbrains.springframework.configuration.runtime.ServiceLocator

val backupBean: CancellableBackupBean
    get() = ServiceLocator.getBean("backupBean") as CancellableBackupBean
