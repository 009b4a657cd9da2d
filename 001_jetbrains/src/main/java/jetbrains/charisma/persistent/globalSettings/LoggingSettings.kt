/*
 * Exposes the log file service's debug categories as a singleton settings entity with admin-only
 * access. The entity stores nothing itself: reads and writes of debugCategories go through the
 * companion delegate straight to logFileService. Reads return the categories sorted, and updates
 * arrive through updateFrom. Reading needs ADMIN_READ_APP and updating needs ADMIN_UPDATE_APP.
 */
package jetbrains.charisma.persistent.globalSettings

import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.gap.resource.metadata.simple
import jetbrains.youtrack.api.misc.logFileService
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.util.SingletonEntity

import kotlin.reflect.KProperty

class LoggingSettings : SingletonEntity(), Secured {

    // Debug categories are kept by the log file service, not stored in the entity itself
    var debugCategories: Iterable<String> by nullableDelegate({ delegate })

    /**
     * Only debugCategories is taken from the incoming entity, so an update replaces the service's
     * category set.
     */
    override fun updateFrom(that: Entity) {
        apply(that, LoggingSettings::debugCategories)
    }

    override fun canAccess() = loggedInUser.hasPermission(Permission.ADMIN_READ_APP)

    override fun canUpdate() = loggedInUser.hasPermission(Permission.ADMIN_UPDATE_APP)

    companion object {
        // The delegate is built over simple() metadata; it is shared by every LoggingSettings
        // instance because the backing state lives in the service.
        val delegate: PropertyDelegate<LoggingSettings, Iterable<String>> = object : PropertyDelegate<LoggingSettings, Iterable<String>>(simple()) {
            // Sorting gives a stable order, e.g. a service holding b and a returns [a, b].
            override fun getValue(thisRef: LoggingSettings, property: KProperty<*>): List<String> {
                return logFileService.debugCategories.sorted()
            }

            // The value is handed to the service unsorted.
            override fun setValue(thisRef: LoggingSettings, property: KProperty<*>, value: Iterable<String>) {
                logFileService.debugCategories = value
            }
        }
    }
}
