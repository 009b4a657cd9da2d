/*
 * Exposes a CustomFieldConverterDescriptor as a read-only resource, with its source and target
 * types wrapped as FieldType objects.
 */
package jetbrains.charisma.persistence.customfields

import com.fasterxml.jackson.annotation.JsonIgnore

import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.readOnlyDelegate

open class FieldConverter(@JsonIgnore val converter: CustomFieldConverterDescriptor? = null) : DelegateProvider<FieldConverter>() {

    override val id: String
        get() = converter!!.name

    open val localizedName: String
        get() = converter!!.localizedName

    /**
     * Each accessor uses !! on converter, so an instance built with the default null throws when
     * any property is read.
     */
    open val from: FieldType by readOnlyDelegate {
        FieldType(converter!!.from)
    }

    open val to: FieldType by readOnlyDelegate {
        FieldType(converter!!.to)
    }
}
