/*
 * Wraps a CustomFieldType as a read-only resource. Its delegated properties read the wrapped
 * type's name, presentation and flags, and canBeConvertedTo lists the converters available for
 * that type.
 */
package jetbrains.charisma.persistence.customfields

import com.fasterxml.jackson.annotation.JsonIgnore

import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.readOnlyDelegate

open class FieldType(@JsonIgnore val type: CustomFieldType<*, *>? = null) : DelegateProvider<FieldType>() {
    /**
     * Every property uses !! on type, so a FieldType built with the default null throws when read.
     */
    override val id: String by readOnlyDelegate {
        type!!.name
    }

    open val presentation: String? by readOnlyDelegate {
        type!!.namePresentation
    }

    open val isMultiValue: Boolean by readOnlyDelegate {
        type!!.isMultiValue
    }

    open val isBundleType: Boolean by readOnlyDelegate {
        type!!.isBundleType
    }

    /**
     * valueType reads type.name, so it always equals id.
     */
    open val valueType: String by readOnlyDelegate {
        type!!.name
    }

    /**
     * This property is not delegated. Each read queries customFieldConvertersProvider for this
     * type and wraps each result in a new FieldConverter.
     */
    open val canBeConvertedTo: List<FieldConverter>
        get() = customFieldConvertersProvider.findConverters(type!!).map {
            FieldConverter(it)
        }
}
