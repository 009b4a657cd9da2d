/*
 * Describes one converter between custom field types by its name, its localized name, and its
 * source and target type.
 */
package jetbrains.charisma.persistence.customfields

import jetbrains.charisma.plugins.CustomFieldType

interface CustomFieldConverterDescriptor {
    val name : String
    val localizedName : String
    val from: CustomFieldType<*, *>
    val to: CustomFieldType<*, *>
}
