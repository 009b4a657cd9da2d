/*
 * Exposes the server-wide locale, right-to-left flag and translation state as a singleton entity.
 * The locale is not stored here: reading asks the application metadata for the current locale, and
 * writing forwards the chosen id to the localization service. updateFrom applies the incoming
 * locale and then the RTL value, and the access checks let any logged-in user read while updates
 * need the admin permission.
 */
package jetbrains.charisma.persistent.globalSettings.locale

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl

import jetbrains.charisma.installation.localizationService
import jetbrains.charisma.persistent.ApplicationMetaDataImpl
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.loggedInUserOrNull
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.gap.resource.metadata.PropertyMetaData
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.delegate
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.util.SingletonDatabaseEntity

import kotlin.reflect.KProperty

open public class LocaleSettings : SingletonDatabaseEntity(), Secured {

    companion object {
        /**
         * Shared delegate object with no backing field, serialized under the name serverLocale.
         */
        val localeDelegate = object : PropertyDelegate<LocaleSettings, LocaleDescriptor>(PropertyMetaData("serverLocale", null)) {
            public override fun getValue(thisRef: LocaleSettings, property: KProperty<*>): LocaleDescriptor {
                return LocaleDescriptor(localizer.byLocaleId(ApplicationMetaDataImpl.getLocale().toString()))
            }

            public override fun setValue(thisRef: LocaleSettings, property: KProperty<*>, value: LocaleDescriptor) {
                // Only the descriptor's id is used; it is looked up again through localizer before
                // the locale is switched.
                localizationService.changeLocale(localizer.byLocaleId(value.id).locale)
            }

        }
    }

    @jetbrains.gap.resource.Property
    var locale: LocaleDescriptor by delegate { localeDelegate }

    /**
     * Stored under the key rtlEnabled, which is also its serialized name.
     */
    @jetbrains.gap.resource.Property("rtlEnabled")
    var isRTL: Boolean by boolean().by("rtlEnabled")

    open val translationStatus : TranslationStatus
        get() = jetbrains.charisma.persistent.globalSettings.locale.translationStatus

    open val targetLocale : LocaleDescriptor?
        @jetbrains.gap.resource.Property
        get() {
            val targetLocale = localizationService.getTargetLocale();
            // Null when the service reports no target locale, so no descriptor is built.
            return if (targetLocale != null) LocaleDescriptor(localizer.byLocaleId(targetLocale.toString())) else null;
        }

    override fun updateFrom(that: Entity) {
        apply(that, LocaleSettings::locale)
        apply(that, LocaleSettings::isRTL)
    }

    /**
     * Casts the entity's store to reach the cached application metadata instance; any other store
     * type throws ClassCastException.
     */
    override val mpsClass: ApplicationMetaDataImpl get() {
        return (entity.store as TransientEntityStoreImpl).getCachedPersistentClassInstance(ApplicationMetaDataImpl::class.java) as ApplicationMetaDataImpl
    }

    public override fun canAccess() = loggedInUserOrNull != null

    public override fun canUpdate() = loggedInUser.hasPermission(Permission.ADMIN_UPDATE_APP)
}
