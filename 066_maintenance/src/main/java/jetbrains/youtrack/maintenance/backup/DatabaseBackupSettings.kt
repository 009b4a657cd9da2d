/*
 * Holds the admin backup settings in a singleton database entity. Location, retention count, cron
 * expression, archive format, on/off flag and notified users map to stored properties, while
 * defaultLocation and the nested backupStatus come from backupBean and BackupStatus.INSTANCE.
 * updateFrom first copies the plain fields, then resolves notified users through User.find, then
 * validates the location before writing it, and last forwards the nested status so one request can
 * also start or stop a backup. The companion's location check is shared with
 * BackupStatus.startBackup and proves the folder is writable by creating and deleting a probe
 * file.
 */
package jetbrains.youtrack.maintenance.backup

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl

import java.io.File
import java.util.UUID

import jetbrains.charisma.main.ConfigurationUtil
import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.persistent.DatabaseBackupConfigImpl
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.childLinkUser
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.applyCollection
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.gap.resource.metadata.PropertyMetaData
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.delegate
import jetbrains.gap.resource.metadata.editableDelegate
import jetbrains.gap.resource.metadata.integer
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.gap.resource.metadata.string
import jetbrains.gap.resource.update
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.helpers.directed_many
import jetbrains.youtrack.gaprest.exception.LocalizedFieldException
import jetbrains.youtrack.gaprest.exception.LocalizedForbiddenException
import jetbrains.youtrack.gaprest.exception.invalidFieldError
import jetbrains.youtrack.gaprest.util.SingletonDatabaseEntity

import kotlin.reflect.KProperty

open class DatabaseBackupSettings : SingletonDatabaseEntity(), Secured {
    /**
     * Stored under "backupLocation"; updateFrom writes it only after validateAndStoreLocation
     * passes.
     */
    var location: String? by string().by("backupLocation")
    val defaultLocation: String? by readOnlyDelegate { backupBean.backupPath }
    /**
     * Stored under "backupCountToKeep".
     */
    var filesToKeep: Int by integer().by("backupCountToKeep")
    var cronExpression: String? by string()
    /**
     * Kept in the store as a boolean rather than an enum; see archiveFormatProvider.
     */
    var archiveFormat: BackupFileType by delegate { archiveFormatProvider }
    var isOn: Boolean by boolean()

    var notifiedUsers: Collection<User> by directed_many(User::class).resource(childLinkUser)

    /**
     * Editable so that the update() call at the end of updateFrom can pass nested status changes
     * on to the shared BackupStatus.
     */
    open val backupStatus: BackupStatus by editableDelegate { BackupStatus.INSTANCE }

    /**
     * The length of the available disk space, measured in bytes.
     */
    open val availableDiskSpace: Long
        get() {
            // Asks the persistent class for the free bytes that belong to this entity.
            val mpsClass = mpsClass
            return mpsClass.getAvailableBytes(entity)
        }

    /**
     * Taken from the store's cache of persistent class instances; the cast assumes the entity's
     * store is a TransientEntityStoreImpl.
     */
    override val mpsClass: DatabaseBackupConfigImpl
        get() = (entity.store as TransientEntityStoreImpl).getCachedPersistentClassInstance(DatabaseBackupConfigImpl::class.java) as DatabaseBackupConfigImpl

    override fun updateFrom(that: Entity) {
        val simpleProperties1 = listOf(DatabaseBackupSettings::filesToKeep,
                DatabaseBackupSettings::cronExpression,
                DatabaseBackupSettings::archiveFormat,
                DatabaseBackupSettings::isOn)
        // Location is left out of this list because it has to be validated before it is stored.
        simpleProperties1.forEach { apply(that, it) }

        // Each incoming user is swapped for the matching stored user through User.find before the
        // collection is applied.
        applyCollection(that, DatabaseBackupSettings::notifiedUsers) { it.notifiedUsers.map { user -> User.find(user) } }
        if (that.provides(DatabaseBackupSettings::location)) {
            // Shadows the parameter with a typed view; the cast assumes that is a
            // DatabaseBackupSettings.
            val that = that as DatabaseBackupSettings
            validateAndStoreLocation(that.location)
        }
        // Runs after all settings fields are applied; through BackupStatus.updateFrom it can start
        // a backup.
        update(that, DatabaseBackupSettings::backupStatus)
    }

    /**
     * @throws LocalizedForbiddenException if ConfigurationUtil.isYoutrackHosted
     */
    fun validateAndStoreLocation(location: String?) {
        // On hosted instances the location cannot be changed at all, and this check runs before
        // any disk access.
        if (ConfigurationUtil.isYoutrackHosted()) {
            throw LocalizedForbiddenException("DatabaseBackupSettings.backup_location_is_readonly")
        }

        validateBackupLocationPermissions(location)
        // Reached only when the validation above threw nothing.
        this.location = location
    }

    override fun canAccess(): Boolean {
        return loggedInUser.hasPermission(Permission.ADMIN_READ_APP)
    }

    override fun canUpdate(): Boolean {
        return loggedInUser.hasPermission(Permission.ADMIN_UPDATE_APP)
    }

    companion object {
        // Stored as a boolean flag: true means ZIP, anything else TAR_GZ
        val archiveFormatProvider : PropertyDelegate<DatabaseEntity, BackupFileType> =
            object : PropertyDelegate<DatabaseEntity, BackupFileType>(PropertyMetaData("zipArhive", null)) {
                // A missing value, such as a property that was never set, reads as TAR_GZ, just
                // like false.
                override fun getValue(thisRef: DatabaseEntity, property: KProperty<*>): BackupFileType {
                    val propertyName = name(property)
                    val b = PrimitiveAssociationSemantics.get(thisRef.entity, propertyName, java.lang.Boolean::class.java, null) as Boolean?
                    if (b != null && b){
                        return BackupFileType.ZIP
                    } else {
                        return BackupFileType.TAR_GZ
                    }
                }

                override fun setValue(thisRef: DatabaseEntity, property: KProperty<*>, value: BackupFileType) {
                    val propertyName = name(property)
                    // ZIP writes true and TAR_GZ writes false, so both values read back unchanged.
                    val isZip = value == BackupFileType.ZIP
                    PrimitiveAssociationSemantics.set(thisRef.entity, propertyName, isZip, java.lang.Boolean::class.java)
                }
            }

        /**
         * Throws a LocalizedFieldException on the location field for a null or blank path, a
         * non-directory, a folder that cannot be created, or one that cannot be written. For
         * example, "   " fails at the first check. A missing folder is created here and is left in
         * place even if the write probe fails.
         */
        fun validateBackupLocationPermissions(location: String?) {
            if (location == null || location.isBlank()) {
                backupLocationError("DatabaseBackupSettings.backup_location_is_required")
            }

            // Reached only with a non-blank path, because backupLocationError always throws.
            val folder = File(location)

            if (folder.exists() && !folder.isDirectory) {
                backupLocationError("DatabaseBackupSettings.backup_location_must_reference_a_directory")
            }
            // mkdirs also creates missing parent folders; false means the folder could not be
            // created.
            if (!folder.exists() && !folder.mkdirs()) {
                backupLocationError("DatabaseBackupSettings.the_backup_location_is_not_write_accessible")
            }

            // A random UUID name keeps the probe from clashing with files already in the folder.
            val testFile = File(folder, UUID.randomUUID().toString())

            // createNewFile returns false if the file already exists, and any exception also
            // counts as not writable.
            val canCreateFile = try {
                testFile.createNewFile()
            } catch (ex: Throwable) {
                false
            } finally {
                // The probe is deleted whether or not it was created, so the check leaves no file
                // behind.
                testFile.delete()
            }

            if (!canCreateFile) {
                backupLocationError("DatabaseBackupSettings.the_backup_location_is_not_write_accessible")
            }
        }

        /**
         * Never returns normally; the checks above depend on this to stop at the first failure.
         */
        private fun backupLocationError(localizationId: String) {
            throw LocalizedFieldException("location",
                    DatabaseBackupSettings::class.java,
                    invalidFieldError(DatabaseBackupSettings::class.java, "location"),
                    localizationId
            )
        }
    }
}
