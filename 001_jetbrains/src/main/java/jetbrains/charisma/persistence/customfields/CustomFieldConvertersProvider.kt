/*
 * Finds the converter descriptors that can take a given custom field type as their source.
 */
package jetbrains.charisma.persistence.customfields

import jetbrains.charisma.plugins.CustomFieldType

interface CustomFieldConvertersProvider {
    fun findConverters(fromType: CustomFieldType<*, *>): Iterable<CustomFieldConverterDescriptor>
}
