/*
 * Describes one backup file on disk for the REST layer, with its size, modification time, download
 * link and any recorded error; reading it requires admin read permission.
 */
package jetbrains.youtrack.maintenance.backup

import java.io.File

import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.youtrack.core.security.Permission

open class BackupFile(val file: File, val error: String?) : Entity(), Secured {
    override val id: String
        get() = file.name

    val name = file.name
    /**
     * Size and date are read from disk once, when the object is built, so later changes to the
     * file do not show.
     */
    val size: Long = file.length()
    val creationDate: Long = file.lastModified()
    val link: String = "backupFile/${file.name}"

    /**
     * Equality and hash use only the file name, so two instances with the same name match even if
     * their size or error differ.
     */
    override fun equals(other: Any?): Boolean {
        if (other is BackupFile) {
            return name == other.name
        }
        return false
    }

    override fun hashCode(): Int {
        return name?.hashCode() ?: 0
    }

    override fun canAccess(): Boolean {
        return loggedInUser.hasPermission(Permission.ADMIN_READ_APP)
    }
}
