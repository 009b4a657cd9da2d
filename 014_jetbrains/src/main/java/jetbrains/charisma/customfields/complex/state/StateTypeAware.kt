/*
 * Plugs the state field type into the custom field framework: singleStateFieldType is the one type
 * it reports as supported, and it builds the state-specific wrappers. Raw Xodus entities are
 * wrapped through XodusDatabase into state bundle defaults or state project fields, while issue
 * fields are constructed directly from the issue and its project field.
 */
package jetbrains.charisma.customfields.complex.state

import jetbrains.charisma.persistence.customfields.CustomFieldDefaults
import jetbrains.charisma.persistence.customfields.CustomFieldTypeAware
import jetbrains.charisma.persistence.customfields.IssueCustomField
import jetbrains.charisma.persistence.customfields.ProjectCustomField
import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.gaprest.db.XodusDatabase

class StateTypeAware : CustomFieldTypeAware {
    override fun wrapDefaults(value: Entity): CustomFieldDefaults {
        return XodusDatabase.wrap(StateBundleCustomFieldDefaults::class.java, value)
    }

    override fun getSupportedCustomFieldTypes(): Collection<CustomFieldType<*, *>> {
            return listOf(singleStateFieldType)
        }

    override fun wrapProjectCustomField(value: Entity): ProjectCustomField {
        return XodusDatabase.wrap(StateProjectCustomField::class.java, value)
    }

    override fun wrapIssueCustomField(issue: Issue, pcf: ProjectCustomField): IssueCustomField {
        return StateIssueCustomField(issue, pcf)
    }
}
