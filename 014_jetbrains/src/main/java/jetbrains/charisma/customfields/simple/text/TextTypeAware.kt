/*
 * Handles the text custom field type. It wraps a stored project field entity as a
 * SimpleProjectCustomField through the Xodus database layer and builds a TextIssueCustomField for
 * each issue and project field pair. Defaults are left to the interface's own handling.
 */
package jetbrains.charisma.customfields.simple.text

import jetbrains.charisma.customfields.simple.common.SimpleProjectCustomField
import jetbrains.charisma.customfields.simple.common.textFieldType
import jetbrains.charisma.persistence.customfields.CustomFieldDefaults
import jetbrains.charisma.persistence.customfields.CustomFieldTypeAware
import jetbrains.charisma.persistence.customfields.IssueCustomField
import jetbrains.charisma.persistence.customfields.ProjectCustomField
import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.gaprest.db.XodusDatabase

public class TextTypeAware : CustomFieldTypeAware {
    override fun wrapProjectCustomField(value: Entity): SimpleProjectCustomField {
        // The cast relies on the wrapper returning an instance of the requested class.
        return XodusDatabase.wrap(SimpleProjectCustomField::class.java, value) as SimpleProjectCustomField
    }

    override fun wrapIssueCustomField(issue: Issue, pcf: ProjectCustomField): IssueCustomField {
        return TextIssueCustomField(issue, pcf)
    }

    override fun getSupportedCustomFieldTypes(): Collection<CustomFieldType<*, *>> {
        // Each call returns a new one-element list that holds only the text field type.
        return arrayListOf(textFieldType)
    }

    override fun wrapDefaults(value: Entity): CustomFieldDefaults {
        return super.wrapDefaults(value)
    }
}
