/*
 * Exposes the application's global settings as one singleton entity whose sections each come from
 * an editableDelegate factory. Some factories wrap a stored class through XodusDatabase with
 * applicationMetaData, some construct a new object, and two reuse imported beans. updateFrom
 * copies sections from another entity, and the Secured overrides decide who may read or change
 * them.
 */
package jetbrains.charisma.persistent.globalSettings

import jetbrains.charisma.maintenance.checkUpdate.UpdateInfo
import jetbrains.charisma.persistent.applicationMetaData
import jetbrains.charisma.persistent.appearanceSettings as appearanceSettingsBean
import jetbrains.charisma.persistent.limitations as limitationsBean
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.globalSettings.locale.LocaleSettings
import jetbrains.charisma.persistent.globalSettings.locale.LocaleSettingsResourceFactory
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.update
import jetbrains.gap.resource.metadata.editableDelegate
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.util.SingletonEntity

open class GlobalSettings : SingletonEntity(), Secured {
  val systemSettings by editableDelegate { XodusDatabase.wrap(SystemSettings::class.java, applicationMetaData) }

  val notificationSettings by editableDelegate { NotificationSettings() }
  val restSettings by editableDelegate { RestCorsSettings() }

  val limitations by editableDelegate { limitationsBean }

  val appearanceSettings by editableDelegate { appearanceSettingsBean }

  /**
   * Only this section also has a resource factory attached to its delegate.
   */
  val localeSettings by editableDelegate { XodusDatabase.wrap(LocaleSettings::class.java, applicationMetaData) }.resource(LocaleSettingsResourceFactory)

  val updateInfo by editableDelegate { UpdateInfo() }

  val license by editableDelegate { XodusDatabase.wrap(License::class.java, applicationMetaData) }
  val shortcutSettings by editableDelegate { XodusDatabase.wrap(ShortcutSettings::class.java, applicationMetaData) }
  val loggingSettings by editableDelegate { LoggingSettings() }

  /**
   * Sections are updated in the order written, each through the shared update helper keyed by its
   * property reference.
   */
  override fun updateFrom(that: Entity) {
    update(that, GlobalSettings::systemSettings)
    update(that, GlobalSettings::notificationSettings)
    update(that, GlobalSettings::restSettings)
    update(that, GlobalSettings::appearanceSettings)
    update(that, GlobalSettings::localeSettings)
    update(that, GlobalSettings::updateInfo)
    update(that, GlobalSettings::license)
    update(that, GlobalSettings::shortcutSettings)
    update(that, GlobalSettings::loggingSettings)
  }

  /**
   * This check grants read access to every caller.
   */
  override fun canAccess(): Boolean = true

  /**
   * Decided per call from the current logged-in user, so the same entity can be editable for one
   * request and read-only for another.
   */
  override fun canUpdate(): Boolean = loggedInUser.hasPermission(Permission.ADMIN_UPDATE_APP)
}
