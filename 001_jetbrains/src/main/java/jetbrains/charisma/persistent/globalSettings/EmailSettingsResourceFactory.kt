/*
 * Supplies the sub-resource for an EmailSettings property of NotificationSettings. Each call reads
 * the property from the parent and wraps it in an anonymous EmailSettingsResource that also
 * implements DelegateBasedSubResourceGetter.
 */
package jetbrains.charisma.persistent.globalSettings

import jetbrains.gap.resource.components.ReadOnlyResourceFactory
import jetbrains.gap.resource.components.impl.DelegateBasedSubResourceGetter

import kotlin.reflect.KProperty1

object EmailSettingsResourceFactory : ReadOnlyResourceFactory<NotificationSettings, EmailSettings>{

    override fun getSubResourceForEntity(parent: NotificationSettings, property: KProperty1<NotificationSettings, EmailSettings>, filter: ((NotificationSettings, Any?) -> Boolean)?): Any? = object : EmailSettingsResource(property.get(parent)), DelegateBasedSubResourceGetter<EmailSettings> {}
}
