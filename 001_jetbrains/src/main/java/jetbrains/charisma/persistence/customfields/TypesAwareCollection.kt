/*
 * Spring-built index from each custom field type to the type-aware handler supporting it.
 */
package jetbrains.charisma.persistence.customfields

import javax.inject.Inject
import jetbrains.charisma.plugins.CustomFieldType
import org.springframework.stereotype.Service

@Service
class TypesAwareCollection {

    private val data = HashMap<CustomFieldType<*, *>, CustomFieldTypeAware>()

    @Inject
    fun setTypesAware(values: Collection<CustomFieldTypeAware>) {
        values.forEach {
            typeAware ->
            typeAware.getSupportedCustomFieldTypes().forEach { data[it] = typeAware }
        }
    }

    fun getTypeAware(fieldType: CustomFieldType<*, *>): CustomFieldTypeAware {
        // Throws if no handler was registered for the type.
        return data[fieldType]!!
    }
}
