/*
 * Runs a database backup as a job named "Database backup" in the global user-action job container.
 * The synchronized entry point refuses to start while a backup is already running. Inside the job,
 * a transaction on the transient store picks the next backup file and writes the backup to it. Any
 * failure is recorded on the persistent backup configuration. The start timestamp is cleared in
 * every case.
 */
package jetbrains.youtrack.maintenance.backup

import jetbrains.exodus.database.transactional
import jetbrains.charisma.main.LocalScoped
import jetbrains.charisma.maintenance.backupFolder
import jetbrains.charisma.persistence.customfields.userActionJobContainer
import jetbrains.charisma.persistent.databaseBackupConfig
import jetbrains.exodus.backup.BackupBean
import jetbrains.exodus.util.CompressBackupUtil
import jetbrains.mps.internationalization.runtime.LocalizationObject
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.persistent.XdDatabaseBackupConfig
import jetbrains.youtrack.persistent.XdDatabaseBackupError

import kotlinx.dnq.toXd

import mu.KLogging

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
@LocalScoped
class AsyncBackupBean {

    companion object : KLogging() {
        private const val JOB_NAME = "Database backup"
    }

    @Autowired
    lateinit var backupBean: BackupBean

    /**
     * Either source counts, so a backup started directly on the backup bean also blocks a new
     * asynchronous one.
     */
    val backupInProgress: Boolean
        get() = userActionJobContainer.hasGlobalJob(JOB_NAME) || backupBean.isBackupInProgress

    /**
     * Synchronized so that the in-progress check and the job creation happen as one step, and two
     * concurrent callers cannot both pass the check.
     */
    @Synchronized
    fun asyncBackup() {
        if (backupInProgress) {
            throw LocalizedLogicException(LocalizationObject("AsyncBackupBean._Backup_is_already_in_progress"))
        }
        // Stamped before the job is handed over, and reset to 0 in the finally block whether the
        // backup succeeds or fails.
        backupBean.backupStartTicks = System.currentTimeMillis()
        userActionJobContainer.getOrCreateJob(Runnable {
            DnqUtils.getTransientStore().transactional {
                val file = backupFolder.nextBackupFile
                try {
                    CompressBackupUtil.backup(backupBean, file, backupBean.backupToZip)
                } catch (e: Throwable) {
                    // The failure is added as an error entry on the backup config and flushed
                    // before being rethrown, so the record is saved even though the job still ends
                    // with the exception.
                    databaseBackupConfig.toXd<XdDatabaseBackupConfig>().errors.add(XdDatabaseBackupError.new(file, e))
                    flush()
                    throw e
                } finally {
                    backupBean.backupStartTicks = 0
                }
            }
        }, JOB_NAME)
    }
}
