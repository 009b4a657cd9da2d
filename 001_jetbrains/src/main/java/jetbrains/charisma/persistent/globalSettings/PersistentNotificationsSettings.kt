/*
 * Wraps the persistent notifications configuration as a singleton database entity with a single
 * boolean switch. The switch is stored under enablePersistentNotifications. An update takes over
 * only that switch. Reads are open to any caller, and writes need ADMIN_UPDATE_APP.
 */
package jetbrains.charisma.persistent.globalSettings

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl

import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.boolean
import jetbrains.youtrack.core.persistent.NotificationsConfigImpl
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.util.SingletonDatabaseEntity

open class PersistentNotificationsSettings : SingletonDatabaseEntity(), Secured {

    /**
     * The class instance comes from the store's cache, and the store must be a
     * TransientEntityStoreImpl or the cast throws ClassCastException.
     */
    override val mpsClass: NotificationsConfigImpl
        get() = (entity.store as TransientEntityStoreImpl).getCachedPersistentClassInstance(NotificationsConfigImpl::class.java) as NotificationsConfigImpl

    /**
     * The stored property name differs from the Kotlin name isEnabled, so it is given explicitly.
     */
    private val isEnabledDelegate = boolean().by("enablePersistentNotifications")
    var isEnabled: Boolean by isEnabledDelegate

    override fun updateFrom(that: Entity) {
        // isEnabled is the only field taken over from the incoming entity.
        apply(that, PersistentNotificationsSettings::isEnabled)
    }

    override fun canAccess(): Boolean {
        return true
    }

    override fun canUpdate(): Boolean {
        // Uses the same permission as NotificationSettings, so the two can be updated by the same
        // users.
        return loggedInUser.hasPermission(Permission.ADMIN_UPDATE_APP)
    }

}
