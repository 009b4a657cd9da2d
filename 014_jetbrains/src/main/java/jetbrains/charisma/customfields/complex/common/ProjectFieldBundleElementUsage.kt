/*
 * Represents a bundle element that serves as a default value of a project custom field. Removing
 * the usage drops the element from the field's defaults and rewrites issues that hold it.
 */
package jetbrains.charisma.customfields.complex.common

import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.persistence.customfields.ProjectCustomField
import jetbrains.youtrack.gaprest.db.DatabaseEntity

import kotlinx.dnq.toXd

open class ProjectFieldBundleElementUsage(value: BundleElement? = null, val field: ProjectCustomField? = null) : BundleElementUsage(value) {
    override val id: String get() = this.field?.id ?: ""

    /**
     * Needs both field and value to be set. If this removal empties the defaults of a required
     * field, the field becomes optional. Issues holding the removed element then get the first
     * remaining default, or null when none remains.
     */
    override fun remove() {
        val bundleField = field!! as BundleProjectCustomField<*, *>
        (bundleField.defaultValues as MutableCollection<DatabaseEntity>).remove(value!!)
        with(bundleField) {
            if (!canBeEmpty && defaultValues.isEmpty()) {
                canBeEmpty = true
            }

            replaceFieldValueInIssues(xdEntity, value!!.entity.toXd<XdField>(), defaultValues.firstOrNull()?.entity?.toXd<XdField>())
        }
    }

    /**
     * Without a field, both update and access are permitted.
     */
    override fun canUpdate() = field?.canUpdate() ?: true
    override fun canAccess() = field?.canAccess() ?: true
}
