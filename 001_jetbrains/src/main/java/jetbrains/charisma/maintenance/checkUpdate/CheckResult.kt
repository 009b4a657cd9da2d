/*
 * Wraps an update check result as a secured REST entity whose public properties read straight
 * through to the wrapped result, while the result itself is kept out of JSON. Only users with the
 * admin read permission may view it.
 */
package jetbrains.charisma.maintenance.checkUpdate

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.youtrack.api.misc.UpdateCheckResult
import jetbrains.youtrack.core.security.Permission

open class CheckResult(@field:JsonIgnore val result: UpdateCheckResult = UpdateCheckResult.notAvailable()) : Entity(), Secured {
    /**
     * A fixed id, so every instance has the same identity.
     */
    override val id: String get() = "update result"

    open val success: Boolean
        get() = this.result.success

    open val updateAvailable: Boolean
        get() = this.result.updateAvailable

    open val message: String
        get() {
            return this.result.message
        }

    open val date: Long?
        get() = this.result.date

    open val downloadUrl: String?
        get() = this.result.downloadUrl

    /**
     * Casts the logged-in user to a store entity to check the permission; the cast throws if that
     * user is not such an entity.
     */
    override fun canAccess() = (loggedInUser as jetbrains.exodus.entitystore.Entity).hasPermission(Permission.ADMIN_READ_APP)
}
