/*
 * Models a bundle element used as one of a custom field's default values. Access, update and
 * removal all defer to that field, and with no field set, access and update are allowed.
 */
package jetbrains.charisma.customfields.complex.common

import jetbrains.charisma.customfields.defaults.BundleCustomFieldDefaults
import jetbrains.charisma.persistence.customfields.CustomField

open class CustomFieldDefaultsBundleElementUsage(
        value: BundleElement? = null,
        open val field: CustomField? = null
) : BundleElementUsage(value) {

    override val id: String get() = this.field?.id ?: ""

    override fun canAccess() = field?.canAccess() ?: true

    override fun canUpdate() = field?.canUpdate() ?: true

    override fun remove() {
        val field = field ?: return
        val value = value ?: return

        val fieldDefaults = field.fieldDefaults as BundleCustomFieldDefaults<*, *>
        // When an auto-attached field must not be empty and holds exactly one default value,
        // canBeEmpty is switched on before the removal. With no field or no value, remove does
        // nothing.
        if (field.isAutoAttached && !fieldDefaults.canBeEmpty) {
            if (fieldDefaults.defaultValues.size == 1) {
                fieldDefaults.canBeEmpty = true
            }
        }

        @Suppress("UNCHECKED_CAST")
        (fieldDefaults.defaultValues as MutableCollection<BundleElement>).remove(value)
    }
}
