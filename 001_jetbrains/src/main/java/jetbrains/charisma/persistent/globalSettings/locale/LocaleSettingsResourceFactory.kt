/*
 * Singleton factory that wraps the locale settings found on global settings into a
 * LocaleSettingsResource.
 */
package jetbrains.charisma.persistent.globalSettings.locale

import jetbrains.charisma.persistent.globalSettings.GlobalSettings
import jetbrains.gap.resource.components.ReadOnlyResourceFactory

import kotlin.reflect.KProperty1

public object LocaleSettingsResourceFactory : ReadOnlyResourceFactory<GlobalSettings, LocaleSettings> {
    /**
     * Reads the property from the parent; the filter argument is ignored.
     */
    override fun getSubResourceForEntity(parent: GlobalSettings, property: KProperty1<GlobalSettings, LocaleSettings>, filter: ((GlobalSettings, Any?) -> Boolean)?): Any {
        return LocaleSettingsResource(property.get(parent))
    }
}
