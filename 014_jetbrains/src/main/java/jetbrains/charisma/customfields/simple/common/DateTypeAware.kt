/*
 * Registers, as a Spring component, how date custom fields are wrapped. It claims only the
 * dateFieldType bean, and wraps matching data in the simple project-field view and the date
 * issue-field view.
 */
package jetbrains.charisma.customfields.simple.common

import jetbrains.charisma.customfields.simple.integer.DateIssueCustomField
import jetbrains.charisma.persistence.customfields.CustomFieldTypeAware
import jetbrains.charisma.persistence.customfields.IssueCustomField
import jetbrains.charisma.persistence.customfields.ProjectCustomField
import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import org.springframework.stereotype.Component

@Component
class DateTypeAware : CustomFieldTypeAware {
    override fun getSupportedCustomFieldTypes(): Collection<CustomFieldType<*, *>> = listOf(dateFieldType)

    /**
     * The raw entity is wrapped through XodusDatabase as a SimpleProjectCustomField, whose
     * xdEntity is an XdSimpleProjectCustomField.
     */
    override fun wrapProjectCustomField(value: Entity): SimpleProjectCustomField =
            XodusDatabase.wrap(SimpleProjectCustomField::class.java, value)
    /**
     * The cast gives this override the declared IssueCustomField return type.
     */
    override fun wrapIssueCustomField(issue: Issue, pcf: ProjectCustomField) =
            DateIssueCustomField(issue, pcf) as IssueCustomField
}
