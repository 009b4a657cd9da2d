/*
 * Maps enum custom fields to their wrapper classes. It reports the single- and multi-value enum
 * field types as supported. Given a project field or a stored entity, it returns the matching
 * issue-level, project-level or defaults wrapper.
 */
package jetbrains.charisma.customfields.complex.enumeration

import jetbrains.charisma.persistence.customfields.CustomFieldDefaults
import jetbrains.charisma.persistence.customfields.CustomFieldTypeAware
import jetbrains.charisma.persistence.customfields.IssueCustomField
import jetbrains.charisma.persistence.customfields.ProjectCustomField
import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.gaprest.db.XodusDatabase

open class EnumTypeAware : CustomFieldTypeAware {
    override fun getSupportedCustomFieldTypes(): Collection<CustomFieldType<*, *>> =
        listOf(singleEnumFieldType, multiEnumFieldType)

    override fun wrapIssueCustomField(issue: Issue, pcf: ProjectCustomField): IssueCustomField {
        // A project field with no field set fails here with a NullPointerException. Multi-value
        // types get the multi wrapper; every other type gets the single one.
        return if (pcf.field!!.fieldType.isMultiValue) {
            MultiEnumIssueCustomField(issue, pcf)
        } else {
            SingleEnumIssueCustomField(issue, pcf)
        }
    }

    override fun wrapDefaults(value: Entity): CustomFieldDefaults {
        // Views the raw Xodus entity through the enum defaults class.
        return XodusDatabase.wrap<CustomFieldDefaults>(EnumBundleCustomFieldDefaults::class.java, value)
    }

    override fun wrapProjectCustomField(value: Entity): ProjectCustomField {
        return XodusDatabase.wrap<ProjectCustomField>(EnumProjectCustomField::class.java, value)
    }
}
