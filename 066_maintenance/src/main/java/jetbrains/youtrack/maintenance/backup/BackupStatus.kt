/*
 * Exposes the state of the database backup as a REST singleton and lets an admin start a backup or
 * ask for one to stop. The read-only flags come from the shared backupBean: a backup counts as in
 * progress while its start ticks are positive. The last stored error is shown only while no backup
 * runs. An update starts a backup only when the incoming value asks for backupInProgress and none
 * is running; stopBackup is applied afterwards. Reading needs ADMIN_READ_APP and updating needs
 * ADMIN_UPDATE_APP.
 */
package jetbrains.youtrack.maintenance.backup

import java.net.HttpURLConnection
import javax.ws.rs.WebApplicationException

import jetbrains.charisma.main.CharismaLicenseChecker
import jetbrains.charisma.persistent.DatabaseBackupConfigImpl
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.boolean
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.exception.LocalizedBadRequestException
import jetbrains.youtrack.gaprest.util.SingletonEntity

open class BackupStatus : SingletonEntity(), Secured {

    companion object {
        /**
         * Shared instance; DatabaseBackupSettings returns this same object as its backupStatus.
         */
        val INSTANCE = BackupStatus()
    }

    open var stopBackup: Boolean by boolean { false }

    open val backupInProgress: Boolean
        get() = backupBean.backupStartTicks > 0

    open val backupCancelled: Boolean
        get() = backupBean.isCancelled

    open val backupError: BackupError?
        get() {
            // While a backup runs, the previous error is hidden and null is returned, so a stale
            // failure is not shown next to a live run.
            if (!backupInProgress) {
                val lastError = DatabaseBackupConfigImpl.getLastError()
                return if (lastError != null) {
                    XodusDatabase.wrap(BackupError::class.java, lastError)
                } else null
            }
            return null
        }

    override fun updateFrom(that: Entity) {
        if (that is BackupStatus && that.provides(BackupStatus::backupInProgress)) {
            // Only a false-to-true change calls startBackup, so repeating the request while a
            // backup is running does not start a second one from here.
            if (!backupInProgress && that.backupInProgress) {
                startBackup()
            }
        }
        // Runs whether or not a backup was started above.
        apply(that, BackupStatus::stopBackup)
    }

    override fun canAccess(): Boolean {
        return loggedInUser.hasPermission(Permission.ADMIN_READ_APP)
    }

    override fun canUpdate(): Boolean {
        return loggedInUser.hasPermission(Permission.ADMIN_UPDATE_APP)
    }

    /**
     * @throws WebApplicationException with HTTP Code "Bad Request" (400) if the free disk space is below the threshold
     * @throws LocalizedBadRequestException with locId "BackupStatus.cannot_start_backup_the_backup_location_is_not_write_accessible" and HTTP Code "Bad Request" (400)
     * if backpath location is not exist or not write-accessible
     */
    fun startBackup() {
        // Whatever the location check throws, it becomes one localized bad request, so the more
        // specific localization id from the check is dropped.
        try {
            DatabaseBackupSettings.validateBackupLocationPermissions(backupBean.backupPath)
        } catch (e: Throwable) {
            throw LocalizedBadRequestException("BackupStatus.cannot_start_backup_the_backup_location_is_not_write_accessible")
        }

        // The location is checked before disk space, so an unwritable location is reported first;
        // the backup itself runs through asyncBackupBean.
        if (CharismaLicenseChecker.isEnoughDiskSpace()) {
            val asyncBackupBean = ServiceLocator.getBean("asyncBackupBean") as AsyncBackupBean
            asyncBackupBean.asyncBackup()
        } else {
            throw WebApplicationException(HttpURLConnection.HTTP_BAD_REQUEST)
        }
    }
}
