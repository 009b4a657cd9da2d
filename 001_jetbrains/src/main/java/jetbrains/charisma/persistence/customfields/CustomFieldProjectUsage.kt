/*
 * Represents one project's use of a custom field. Removing it deletes the project field entity;
 * with no project field, removal does nothing and updates are allowed.
 */
package jetbrains.charisma.persistence.customfields

import jetbrains.gap.resource.metadata.readOnlyDelegate

open class CustomFieldProjectUsage(
        private val _projectField: ProjectCustomField? = null
) : CustomFieldUsage(_projectField?.field)
{
    override fun remove() { _projectField?.let {
        ProjectCustomFieldImpl.doDeleteField(it.entity)
    }}

    open val projectField: ProjectCustomField? by readOnlyDelegate { _projectField }

    override fun canUpdate() = _projectField?.canUpdate() ?: true
}
