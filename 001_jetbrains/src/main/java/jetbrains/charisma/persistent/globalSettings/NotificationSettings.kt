/*
 * Presents the global notification settings as one singleton resource. It bundles the email,
 * Jabber and persistent-notification settings, and each of the three is wrapped from the shared
 * notificationsConfig entity. An update either restores every notification setting to its defaults
 * or copies the three sub-settings from the incoming entity, never both. Reading has no permission
 * check, while updating needs ADMIN_UPDATE_APP.
 */
package jetbrains.charisma.persistent.globalSettings

import jetbrains.charisma.persistent.notificationSettingsRestorers
import jetbrains.charisma.persistent.notificationsConfig
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.metadata.delegate
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.gap.resource.update
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.util.SingletonEntity

open class NotificationSettings : SingletonEntity(), Secured {

    /**
     * Email and Jabber settings are attached through resource factories, whereas restSettings
     * below is exposed without one.
     */
    private val emailSettingsDelegate = readOnlyDelegate { XodusDatabase.wrap(EmailSettings::class.java, notificationsConfig) }.resource(EmailSettingsResourceFactory)
    open val emailSettings: EmailSettings by emailSettingsDelegate

    private val jabberSettingsDelegate = readOnlyDelegate { XodusDatabase.wrap(JabberSettings::class.java, notificationsConfig) }.resource(JabberSettingsResourceFactory)
    open val jabberSettings: JabberSettings by jabberSettingsDelegate

    private val restSettingsDelegate = readOnlyDelegate { XodusDatabase.wrap(PersistentNotificationsSettings::class.java, notificationsConfig) }
    open val restSettings: PersistentNotificationsSettings by restSettingsDelegate

    /**
     * Works as a command flag rather than as stored configuration, because updateFrom checks it
     * before touching anything else.
     */
    open val restoreToDefaults: Boolean by delegate()

    override fun updateFrom(that: Entity) {
        // The flag counts only when the incoming entity provides it, and the cast is needed
        // because that is typed as the generic Entity. For example, an update carrying
        // restoreToDefaults=false falls through to the three per-section updates.
        if (that.provides(NotificationSettings::restoreToDefaults) && (that as NotificationSettings).restoreToDefaults) {
            notificationSettingsRestorers.restoreSettings()
        } else {
            update(that, NotificationSettings::emailSettings)
            update(that, NotificationSettings::jabberSettings)
            update(that, NotificationSettings::restSettings)
        }
    }

    /**
     * Reads are not restricted by any check.
     */
    override fun canAccess(): Boolean {
        return true
    }

    override fun canUpdate(): Boolean {
        // Updates, including a restore to defaults, need the logged-in user to hold
        // ADMIN_UPDATE_APP.
        return loggedInUser.hasPermission(Permission.ADMIN_UPDATE_APP)
    }

}
