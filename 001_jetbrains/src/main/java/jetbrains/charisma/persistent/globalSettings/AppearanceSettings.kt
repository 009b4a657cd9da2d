/*
 * Holds the application-wide default time zone, date field format and logo as one secured
 * singleton database entity. The companion delegates back the time zone and date format
 * properties: reads build a descriptor, and writes store only the descriptor's id on the entity.
 * updateFrom copies just those two properties from another entity. Any logged-in user may read the
 * settings, but only a user with ADMIN_UPDATE_APP may update them.
 */
package jetbrains.charisma.persistent.globalSettings

import com.fasterxml.jackson.annotation.JsonIgnore
import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import jetbrains.charisma.persistent.ApplicationMetaDataImpl
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.loggedInUserOrNull
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.gap.resource.metadata.PropertyMetaData
import jetbrains.gap.resource.metadata.delegate
import jetbrains.gap.resource.metadata.editableDelegate
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.util.SingletonDatabaseEntity
import kotlin.reflect.KProperty

open class AppearanceSettings : SingletonDatabaseEntity(), Secured {
    companion object {
        val timeZoneDelegate = object : PropertyDelegate<AppearanceSettings, TimeZoneDescriptor>(PropertyMetaData("defaultTimeZoneId", null)) {
            override fun getValue(thisRef: AppearanceSettings, property: KProperty<*>): TimeZoneDescriptor {
                // The read goes through the metadata class rather than the raw property, while
                // setValue writes the entity property directly, so the two paths are not
                // symmetric.
                return TimeZoneDescriptor(thisRef.mpsClass.getDefaultTimeZoneId(thisRef.entity))
            }

            override fun setValue(thisRef: AppearanceSettings, property: KProperty<*>, value: TimeZoneDescriptor) {
                thisRef.entity.setProperty(name(property), value.id)
            }
        }
        val dateFieldFormatDelegate = object : PropertyDelegate<AppearanceSettings, DateFormatDescriptor>(PropertyMetaData("defaultDateFieldFormat", null)) {
            // The raw stored value may be null, and DateFormatDescriptor maps a null id to an
            // empty string.
            override fun getValue(thisRef: AppearanceSettings, property: KProperty<*>) = DateFormatDescriptor(
                    thisRef.entity.getProperty(name(property))
            )

            override fun setValue(thisRef: AppearanceSettings, property: KProperty<*>, value: DateFormatDescriptor) {
                thisRef.entity.setProperty(name(property), value.id)
            }
        }
    }

    var timeZone: TimeZoneDescriptor by delegate { timeZoneDelegate }
    var dateFieldFormat: DateFormatDescriptor by delegate { dateFieldFormatDelegate }

    open val logo: Logo by editableDelegate(LogoResourceFactory) { Logo() }

    /**
     * Assumes the entity's store is a TransientEntityStoreImpl; any other store makes this cast
     * throw ClassCastException.
     */
    override val mpsClass: ApplicationMetaDataImpl get() {
        return (entity.store as TransientEntityStoreImpl).getCachedPersistentClassInstance(ApplicationMetaDataImpl::class.java) as ApplicationMetaDataImpl
    }

    override fun updateFrom(that: Entity) {
        // The logo is not copied here, so an update changes only these two properties.
        apply(that, AppearanceSettings::timeZone)
        apply(that, AppearanceSettings::dateFieldFormat)
    }

    override fun canAccess(): Boolean = loggedInUserOrNull != null

    override fun canUpdate(): Boolean = loggedInUser.hasPermission(Permission.ADMIN_UPDATE_APP)

    /**
     * Left out of JSON output and recomputed from the metadata class on every read.
     */
    @get:JsonIgnore
    val logoUrl: String get() = mpsClass.getLogoUrl(entity)
}
