/*
 * Binds the single and multi group field types to their wrapper classes. Project fields wrap as
 * GroupProjectCustomField, and issue fields get a single or multi wrapper chosen by the field
 * type.
 */
package jetbrains.charisma.customfields.complex.group

import jetbrains.charisma.persistence.customfields.CustomFieldTypeAware
import jetbrains.charisma.persistence.customfields.IssueCustomField
import jetbrains.charisma.persistence.customfields.ProjectCustomField
import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.gaprest.db.XodusDatabase

open class GroupTypeAware : CustomFieldTypeAware {

    override fun getSupportedCustomFieldTypes(): Collection<CustomFieldType<*, *>> {
        return listOf(singleGroupFieldType, multiGroupFieldType)
    }

    override fun wrapProjectCustomField(value: Entity): ProjectCustomField = XodusDatabase.wrap(GroupProjectCustomField::class.java, value)
    override fun wrapIssueCustomField(issue: Issue, pcf: ProjectCustomField): IssueCustomField {
        // Throws if the project custom field has no field; the type's multi-value flag then picks
        // the wrapper class.
        val field = pcf.field!!
        return if (field.fieldType.isMultiValue) MultiGroupIssueCustomField(issue, pcf) else SingleGroupIssueCustomField(issue, pcf)
    }
}
