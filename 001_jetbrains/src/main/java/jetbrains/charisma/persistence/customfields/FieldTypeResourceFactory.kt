/*
 * Serves a Sequence-valued CustomFieldsSettings property, such as the FieldType list, as a
 * read-only in-memory sub-resource.
 */
package jetbrains.charisma.persistence.customfields

import jetbrains.charisma.persistent.globalSettings.InMemorySequenceResource
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.ReadOnlyResourceFactory

import kotlin.reflect.KProperty1
import kotlin.sequences.Sequence

object FieldTypeResourceFactory : ReadOnlyResourceFactory<CustomFieldsSettings, Sequence<FieldType>> {
    override fun getSubResourceForEntity(parent: CustomFieldsSettings, property: KProperty1<CustomFieldsSettings, Sequence<FieldType>>, filter: ((CustomFieldsSettings, Any?) -> Boolean)?): Any? =
            object : InMemorySequenceResource() {
                // Each getAll call reads the property from parent again and returns that sequence
                // cast to Sequence<Entity>, without applying the filter argument.
                override fun getAll(): Sequence<Entity> = property.get(parent) as Sequence<Entity>
            }
}
