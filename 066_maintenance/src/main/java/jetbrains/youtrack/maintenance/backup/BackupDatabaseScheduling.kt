/*
 * Runs scheduled database backups on a cron read from the stored backup config, and never
 * schedules them on hosted installations. Each time the cron is asked for, it is read again inside
 * a transient-store transaction. On each run, execute returns early when backups are off.
 * Otherwise it picks the next backup file, checks disk space, and skips the run when an
 * asynchronous backup is already in progress. Any failure is stored as an error on the config and
 * sent to each configured recipient who has admin read permission and is not banned; other
 * recipients only get a warning in the log.
 */
package jetbrains.youtrack.maintenance.backup

import jetbrains.exodus.database.transactional
import jetbrains.charisma.main.CharismaLicenseChecker
import jetbrains.charisma.main.ConfigurationUtil
import jetbrains.charisma.main.LocalScoped
import jetbrains.charisma.maintenance.CancellableBackupBean
import jetbrains.charisma.maintenance.backupFolder
import jetbrains.charisma.scheduling.LocalCronScheduling
import jetbrains.charisma.scheduling.LocalScheduling
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.util.CompressBackupUtil
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.notifications.NotificationProvider
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.Security
import jetbrains.youtrack.persistent.XdDatabaseBackupConfig
import jetbrains.youtrack.persistent.XdDatabaseBackupError

import kotlinx.dnq.toXd
import kotlinx.dnq.query.asSequence

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service
@LocalScoped
@Suppress("unused")
class BackupDatabaseScheduling : LocalCronScheduling() {
    @Autowired
    private lateinit var asyncBackupBean: AsyncBackupBean

    @Autowired
    private lateinit var backupBean: CancellableBackupBean

    @Autowired
    private lateinit var security: Security

    @Autowired
    private lateinit var notificationProvider: NotificationProvider

    /**
     * Looked up through the service locator on every access, so no entity is kept between
     * transactions.
     */
    private val dbBackupConfig: XdDatabaseBackupConfig
        get() {
            return (ServiceLocator.getBean("databaseBackupConfig") as Entity).toXd<XdDatabaseBackupConfig>()
        }

    override val cron: String
        get() {
            // Reading inside a transaction means each call returns the expression as currently
            // stored.
            return DnqUtils.getTransientStore().transactional {
                dbBackupConfig.cronExpression
            }
        }

    override fun shouldSchedule(): Boolean {
        return !ConfigurationUtil.isYoutrackHosted()
    }

    override fun execute() {
        if (!dbBackupConfig.isOn) {
            return
        }
        // Chosen before the try block so the error record can name the target file even when the
        // failure comes before any data is written.
        val backupFile = backupFolder.nextBackupFile
        try {
            // Low disk space is thrown as an exception so it takes the same error-record and
            // notification path as a failed backup.
            if (!CharismaLicenseChecker.isEnoughDiskSpace()) {
                throw Exception(localizer.localizedMsg("AdministrativeTasks.Not_enough_disk_space_to_make_backup"))
            }
            // A clash with a running backup is only logged: nothing is written, no error is stored
            // and no one is notified.
            if (asyncBackupBean.backupInProgress) {
                LocalScheduling.logger.info("Attempt to execute simultaneous database backup")
            } else {
                CompressBackupUtil.backup(backupBean, backupFile, backupBean.backupToZip)
            }
        } catch (t: Throwable) {
            dbBackupConfig.errors.add(XdDatabaseBackupError.new(backupFile, t))
            dbBackupConfig.notifiedUsers.asSequence().forEach { user ->
                DnqUtils.getTransientStore().transactional {
                    // notify only users who may still read admin settings and are not banned
                    if (security.hasPermission(user.entity, Permission.ADMIN_READ_APP) && !user.banned) {
                        notificationProvider.notifyBackupFailed(user.entity, t)
                    } else {
                        // The warning carries the same throwable, so the failure still shows in
                        // the log for skipped recipients.
                        LocalScheduling.logger.warn(t) {
                            "User ${user.login} is configured to receive database backup notification, but has no permissions to do so."
                        }
                    }
                }
            }
        }
    }
}
