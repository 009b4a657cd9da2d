/*
 * A Spring service that gathers every injected CustomFieldType into one list for FieldTypes to
 * query.
 */
package jetbrains.charisma.persistence.customfields

import javax.inject.Inject

import jetbrains.charisma.plugins.CustomFieldType

import org.springframework.stereotype.Service

@Service
open class FieldTypesHolder {
    internal val allTypes = ArrayList<CustomFieldType<*, *>>()

    /**
     * Each call appends, so a repeated injection would add duplicates.
     */
    @Inject
    fun setTypes(values: Collection<CustomFieldType<*, *>>) {
        allTypes.addAll(values)
    }
}
