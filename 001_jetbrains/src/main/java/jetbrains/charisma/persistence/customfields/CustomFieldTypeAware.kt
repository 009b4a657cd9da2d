/*
 * Lets a custom field type turn raw Xodus entities into typed wrappers for defaults, project
 * fields and issue fields, and list the field types it handles. wrapDefaults is the only member
 * with a default body, and it wraps the entity as plain CustomFieldDefaults.
 */
package jetbrains.charisma.persistence.customfields

import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.gaprest.db.XodusDatabase

interface CustomFieldTypeAware {
    fun wrapDefaults(value: Entity): CustomFieldDefaults = XodusDatabase.wrap<CustomFieldDefaults>(CustomFieldDefaults::class.java, value)
    fun wrapProjectCustomField(value: Entity): ProjectCustomField
    fun wrapIssueCustomField(issue: Issue, pcf: ProjectCustomField): IssueCustomField
    fun getSupportedCustomFieldTypes(): Collection<CustomFieldType<*, *>>
}
