/*
 * Serves the admin/customFieldSettings path as a single root resource, and each get builds a fresh
 * CustomFieldsSettings instance.
 */
package jetbrains.charisma.persistence.customfields

import javax.ws.rs.Path

import jetbrains.gap.resource.components.impl.DelegateBasedSubResourceGetter
import jetbrains.gap.resource.components.impl.SingletonRootEntityResource

import kotlin.reflect.KClass

@Path("admin/customFieldSettings")
open class CustomFieldSettingsResource : SingletonRootEntityResource<CustomFieldsSettings>, DelegateBasedSubResourceGetter<CustomFieldsSettings> {

    override val baseType: KClass<out CustomFieldsSettings> get() = CustomFieldsSettings::class

    override fun doGet(): CustomFieldsSettings? = CustomFieldsSettings()
}
