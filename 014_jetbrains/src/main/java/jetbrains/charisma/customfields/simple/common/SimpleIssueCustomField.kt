/*
 * Writable issue-field view for simple types. Reads and writes of value go through a
 * ValueDelegate, which checks and converts the input before storing it in rawValue. updateFrom
 * copies only value from another resource.
 */
package jetbrains.charisma.customfields.simple.common

import jetbrains.charisma.customfields.common.SecuredIssueCustomField
import jetbrains.charisma.customfields.common.SingleValueIssueCustomField
import jetbrains.charisma.persistence.customfields.IssueCustomField
import jetbrains.charisma.persistence.customfields.ProjectCustomField
import jetbrains.charisma.persistent.Issue
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.nullableDelegate

open class SimpleIssueCustomField(issue: Issue? = null, pcf: ProjectCustomField? = null) : SecuredIssueCustomField(issue, pcf), SingleValueIssueCustomField<Any?> {
    /**
     * The delegate is created with this field and its issue, and a write needs that issue to be
     * non-null.
     */
    override var value by nullableDelegate<SimpleIssueCustomField, Any> { ValueDelegate(this, issue) }

    override fun updateFrom(that: Entity) {
        this.apply(that, SimpleIssueCustomField::value)
    }

    /**
     * ValueDelegate calls this check before storing, using the SingleValueIssueCustomField
     * version.
     */
    override fun checkNotEmptyValue(issueField: IssueCustomField, v: Any?) {
        super<SingleValueIssueCustomField>.checkNotEmptyValue(issueField, v)
    }
}
