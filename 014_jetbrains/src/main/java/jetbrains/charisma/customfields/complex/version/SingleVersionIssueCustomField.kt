/*
 * Specializes the single-value issue custom field base for VersionBundleElement values; issue and
 * project field both default to null.
 */
package jetbrains.charisma.customfields.complex.version

import jetbrains.charisma.customfields.common.DatabaseSingleValueIssueCustomField
import jetbrains.charisma.persistence.customfields.ProjectCustomField
import jetbrains.charisma.persistent.Issue
import kotlin.reflect.KClass

open class SingleVersionIssueCustomField(
        issue: Issue? = null,
        pcf: ProjectCustomField? = null
) : DatabaseSingleValueIssueCustomField<VersionBundleElement>(issue, pcf) {
    /**
     * Reports VersionBundleElement as the value type, so the field holds one version element.
     */
    override val valueClass: KClass<VersionBundleElement> get() = VersionBundleElement::class
}
