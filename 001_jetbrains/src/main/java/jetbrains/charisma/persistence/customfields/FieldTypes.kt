/*
 * Provides static lookups over the custom field types held by the fieldTypesHolder Spring bean,
 * matching names without regard to case.
 */
package jetbrains.charisma.persistence.customfields

import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.springframework.configuration.runtime.ServiceLocator

import kotlin.jvm.JvmStatic

open class FieldTypes {
    companion object {
        private val allTypes: List<CustomFieldType<*, *>>
            get() {
                // The holder is looked up on every access, so these calls work only once the
                // Spring context has created that bean.
                val bean = ServiceLocator.getBean("fieldTypesHolder") as FieldTypesHolder
                return bean.allTypes
            }

        @JvmStatic
        fun getSupportedTypes() = allTypes.map { it.name }

        @JvmStatic
        fun isSupportedType(name: String) = allTypes.any { it.name.equals(name, true) }

        /**
         * first throws NoSuchElementException when no type name matches, so callers can check
         * isSupportedType beforehand.
         */
        @JvmStatic
        fun toValueType(name: String) = allTypes.first {
            it.name.equals(name, true)
        }.valueType
    }
}
