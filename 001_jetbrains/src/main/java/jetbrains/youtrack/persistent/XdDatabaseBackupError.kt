package jetbrains.youtrack.persistent

import java.io.File
import jetbrains.charisma.persistent.DatabaseBackupErrorImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import kotlinx.dnq.XdEntity
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdStringProp

/**
 * A failed database backup: the backup file's name, the error text and the time of the failure.
 */
class XdDatabaseBackupError(entity: Entity) : XdEntity(entity) {
    var fileName by xdStringProp()
    var errorMessage by xdStringProp()
    var date by xdLongProp()

    companion object : XdLegacyEntityType<DatabaseBackupErrorImpl, XdDatabaseBackupError>() {
        /**
         * Records that writing [file] failed with [error], now; an error without a message is
         * recorded by its class name.
         */
        fun new(file: File, error: Throwable) = new {
            fileName = file.name
            errorMessage = error.message ?: error.javaClass.name
            date = System.currentTimeMillis()
        }
    }
}
