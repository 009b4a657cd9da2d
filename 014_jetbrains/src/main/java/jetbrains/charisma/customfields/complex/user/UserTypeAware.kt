/*
 * Maps stored entities of user custom fields to their wrapper classes. Defaults and project fields
 * are wrapped through XodusDatabase. An issue field picks a multi-user or single-user class from
 * the project field's type. The supported types are the single-user and multi-user field types.
 */
package jetbrains.charisma.customfields.complex.user

import jetbrains.charisma.persistence.customfields.CustomFieldDefaults
import jetbrains.charisma.persistence.customfields.CustomFieldTypeAware
import jetbrains.charisma.persistence.customfields.IssueCustomField
import jetbrains.charisma.persistence.customfields.ProjectCustomField
import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.gaprest.db.XodusDatabase

open class UserTypeAware : CustomFieldTypeAware {
    override fun wrapDefaults(value: Entity): CustomFieldDefaults {
        return XodusDatabase.wrap<UserCustomFieldDefaults>(UserCustomFieldDefaults::class.java, value)
    }

    override fun getSupportedCustomFieldTypes(): Collection<CustomFieldType<*, *>> =
        listOf(singleUserFieldType, multiUserFieldType)

    override fun wrapProjectCustomField(value: Entity): ProjectCustomField {
        return XodusDatabase.wrap<UserProjectCustomField>(UserProjectCustomField::class.java, value)
    }

    override fun wrapIssueCustomField(issue: Issue, pcf: ProjectCustomField): IssueCustomField {
        // pcf.field must not be null, or the !! throws. If isMultiValue is true the issue gets
        // MultiUserIssueCustomField; if false it gets SingleUserIssueCustomField.
        return if (pcf.field!!.fieldType.isMultiValue)
            MultiUserIssueCustomField(issue, pcf)
        else
            SingleUserIssueCustomField(issue, pcf)
    }
}
