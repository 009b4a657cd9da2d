/*
 * Makes the four field types it lists known to the custom-field framework and wraps their stored
 * entities as field objects. Project-level fields are wrapped through the database layer,
 * issue-level fields are built directly from the issue and its project field, and defaults use the
 * inherited handling.
 */
package jetbrains.charisma.customfields.simple.common

import jetbrains.charisma.persistence.customfields.CustomFieldDefaults
import jetbrains.charisma.persistence.customfields.CustomFieldTypeAware
import jetbrains.charisma.persistence.customfields.IssueCustomField
import jetbrains.charisma.persistence.customfields.ProjectCustomField
import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.gaprest.db.XodusDatabase

open class SimpleTypesAware : CustomFieldTypeAware {

    override fun getSupportedCustomFieldTypes(): Collection<CustomFieldType<*, *>> = listOf(integerFieldType, floatFieldType, stringFieldType, dateTimeFieldType)

    override fun wrapProjectCustomField(value: Entity): SimpleProjectCustomField = XodusDatabase.wrap(SimpleProjectCustomField::class.java, value)
    override fun wrapIssueCustomField(issue: Issue, pcf: ProjectCustomField): IssueCustomField = SimpleIssueCustomField(issue, pcf)
    override fun wrapDefaults(value: Entity): CustomFieldDefaults = super.wrapDefaults(value)
}
