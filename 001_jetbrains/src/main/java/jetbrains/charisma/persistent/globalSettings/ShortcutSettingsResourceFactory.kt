package jetbrains.charisma.persistent.globalSettings

import jetbrains.gap.resource.components.ReadOnlyResourceFactory

import kotlin.reflect.KProperty1

/**
 * Serves the stored shortcut schemes of the settings (list, download, upload, delete) through
 * ShortcutsSequenceResource. The filter argument is not used here.
 */
object ShortcutSettingsResourceFactory : ReadOnlyResourceFactory<ShortcutSettings, List<ShortcutsDescriptor>> {
    override fun getSubResourceForEntity(parent: ShortcutSettings, property: KProperty1<ShortcutSettings, List<ShortcutsDescriptor>>, filter: ((ShortcutSettings, Any?) -> Boolean)?): Any? =
            ShortcutsSequenceResource(parent, property)
}
