/*
 * Exposes an issue custom field's raw value as a read-only nullable String, combining the secured
 * field base with the single-value field contract; both the issue and the project field may be
 * omitted and default to null.
 */
package jetbrains.charisma.customfields.simple.common

import jetbrains.charisma.customfields.common.SecuredIssueCustomField
import jetbrains.charisma.customfields.common.SingleValueIssueCustomField
import jetbrains.charisma.persistence.customfields.IssueCustomField
import jetbrains.charisma.persistence.customfields.ProjectCustomField
import jetbrains.charisma.persistent.Issue
import jetbrains.gap.resource.metadata.readOnlyDelegate

open class ReadOnlyIssueCustomField(issue: Issue? = null, pcf: ProjectCustomField? = null) : SecuredIssueCustomField(issue, pcf), SingleValueIssueCustomField<String> {
    /**
     * The cast needs rawValue to be a String or null; any other value throws when read.
     */
    override val value by readOnlyDelegate<ReadOnlyIssueCustomField, String?> {
        rawValue as String?
    }

    override fun checkNotEmptyValue(issueField: IssueCustomField, v: Any?) {
        // The qualified super call makes the empty-value check use the SingleValueIssueCustomField
        // version.
        super<SingleValueIssueCustomField>.checkNotEmptyValue(issueField, v)
    }
}
