/*
 * Maps stored entities of the owned-field types to their wrapper objects: defaults, project-level
 * fields and issue-level fields. It declares the single- and multi-value owned field types as
 * supported. wrapIssueCustomField picks the single or multi issue wrapper from the field's type.
 */
package jetbrains.charisma.customfields.complex.ownedField

import jetbrains.charisma.persistence.customfields.CustomFieldDefaults
import jetbrains.charisma.persistence.customfields.CustomFieldTypeAware
import jetbrains.charisma.persistence.customfields.IssueCustomField
import jetbrains.charisma.persistence.customfields.ProjectCustomField
import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.gaprest.db.XodusDatabase

open class OwnedTypeAware : CustomFieldTypeAware {
    override fun wrapDefaults(value: Entity): CustomFieldDefaults {
        return XodusDatabase.wrap(OwnedBundleCustomFieldDefaults::class.java, value)
    }

    override fun getSupportedCustomFieldTypes(): Collection<CustomFieldType<*, *>> =
        listOf<CustomFieldType<*, *>>(singleOwnedFieldType, multiOwnedFieldType)

    override fun wrapProjectCustomField(value: Entity): OwnedProjectCustomField {
        return XodusDatabase.wrap(OwnedProjectCustomField::class.java, value)
    }

    override fun wrapIssueCustomField(issue: jetbrains.charisma.persistent.Issue, pcf: ProjectCustomField): IssueCustomField {
        // Throws if the project field has no field set.
        val field = pcf.field!!
        // Multi-value types get MultiOwnedIssueCustomField; all others get the single-value
        // wrapper.
        return if (field.fieldType.isMultiValue)
            MultiOwnedIssueCustomField(issue, pcf)
        else
            SingleOwnedIssueCustomField(issue, pcf)
    }
}
