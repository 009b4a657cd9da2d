/*
 * Stores database backup settings as a persistent Xodus-DNQ entity: on/off and zip switches,
 * retention and disk figures, the backup location, a required cron expression, and links to the
 * users to notify and to recorded backup errors.
 */
package jetbrains.youtrack.persistent

import jetbrains.charisma.persistent.DatabaseBackupConfigImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import kotlinx.dnq.XdEntity
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import kotlinx.dnq.link.OnDeletePolicy

class XdDatabaseBackupConfig(entity: Entity) : XdEntity(entity) {
    var isOn by xdBooleanProp()
    var defragmentAfterBackup by xdBooleanProp()
    var zipArhive by xdBooleanProp()
    var backupCountToKeep by xdIntProp()
    var timeToExhaustDisk by xdLongProp()
    var backupLocation by xdStringProp()
    var cronExpression by xdRequiredStringProp()
    /**
     * Deleting a linked user only removes it from this set; the deletion is not blocked and the
     * config is kept.
     */
    val notifiedUsers by xdLink0_N(XdUser, onTargetDelete = OnDeletePolicy.CLEAR)

    val errors by xdLink0_N(XdDatabaseBackupError)

    companion object : XdLegacyEntityType<DatabaseBackupConfigImpl, XdDatabaseBackupConfig>()
}
