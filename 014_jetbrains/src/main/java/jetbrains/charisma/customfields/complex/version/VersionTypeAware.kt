/*
 * Connects version custom fields to stored entities: it names the single and multi version field
 * types it handles and wraps raw entities as version defaults, project fields or issue fields.
 */
package jetbrains.charisma.customfields.complex.version

import jetbrains.charisma.persistence.customfields.CustomFieldDefaults
import jetbrains.charisma.persistence.customfields.CustomFieldTypeAware
import jetbrains.charisma.persistence.customfields.IssueCustomField
import jetbrains.charisma.persistence.customfields.ProjectCustomField
import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.gaprest.db.XodusDatabase

class VersionTypeAware : CustomFieldTypeAware {

    override fun wrapDefaults(value: Entity): CustomFieldDefaults = XodusDatabase.wrap(VersionBundleCustomFieldDefaults::class.java, value)

    override fun getSupportedCustomFieldTypes(): Collection<CustomFieldType<*, *>> = listOf(singleVersionFieldType, multiVersionFieldType)

    override fun wrapProjectCustomField(value: Entity): ProjectCustomField = XodusDatabase.wrap(VersionProjectCustomField::class.java, value)

    /**
     * Chooses the issue field class from the field type's multi-value flag: a multi-value type
     * yields MultiVersionIssueCustomField, otherwise SingleVersionIssueCustomField. The project
     * field must have a field set; if it is null, the call throws.
     */
    override fun wrapIssueCustomField(issue: Issue, pcf: ProjectCustomField): IssueCustomField
            = if (pcf.field!!.fieldType.isMultiValue) {
        MultiVersionIssueCustomField(issue, pcf)
    } else {
        SingleVersionIssueCustomField(issue, pcf)
    }
}
