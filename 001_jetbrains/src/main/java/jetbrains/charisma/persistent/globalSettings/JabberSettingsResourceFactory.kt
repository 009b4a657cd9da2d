package jetbrains.charisma.persistent.globalSettings

import jetbrains.gap.resource.components.ReadOnlyResourceFactory
import jetbrains.gap.resource.components.impl.DelegateBasedSubResourceGetter

import kotlin.reflect.KProperty1

object JabberSettingsResourceFactory : ReadOnlyResourceFactory<NotificationSettings, JabberSettings> {

    /**
     * Each lookup builds a new resource (with its testJabber action) around the parent's current
     * JabberSettings. The filter argument is not used here.
     */
    override fun getSubResourceForEntity(parent: NotificationSettings, property: KProperty1<NotificationSettings, JabberSettings>, filter: ((NotificationSettings, Any?) -> Boolean)?): Any? = object : JabberSettingsResource(property.get(parent)), DelegateBasedSubResourceGetter<JabberSettings> {}
}
