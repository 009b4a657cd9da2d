/*
 * Issue custom field whose read and update checks are both answered by the project custom field's
 * per-issue accessibility rule, called through isAccessible with READ or UPDATE.
 */
package jetbrains.charisma.customfields.common

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.persistence.customfields.IssueCustomField
import jetbrains.charisma.persistence.customfields.ProjectCustomField
import jetbrains.charisma.persistent.Issue
import jetbrains.youtrack.core.security.Operation

import kotlinx.dnq.toXd

open class SecuredIssueCustomField(issue: Issue? = null, pcf: ProjectCustomField? = null) :
        IssueCustomField(issue, pcf) {

    open override fun canAccess() = isAccessible(Operation.READ)

    open override fun canUpdate() = isAccessible(Operation.UPDATE)

    /**
     * Needs both a project custom field and an issue; the `!!` operators throw if either is null.
     */
    private fun isAccessible(operation: Operation): Boolean {
        val field = projectCustomField!!.entity.toXd<XdProjectCustomField>()
        return field.isAccessibleInIssue(operation, issue!!.xdEntity)
    }
}
