/*
 * Makes sure custom fields that may not be empty actually have values, both when an issue is
 * reported and after workflows run on an existing issue. Both entry points call one private check.
 * It takes the project's fields with canBeEmpty false that are visible in the issue, and in
 * after-workflow mode keeps only those that changed or just became visible. It then throws
 * FieldRequiredException for the first one whose value is empty. After-workflow checks are skipped
 * for drafts, deleted issues and issues whose project was changed.
 */
package jetbrains.charisma.customfields.plugin

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields
import jetbrains.charisma.main.isEmpty
import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.charisma.workflow.exceptions.FieldRequiredException
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.workflow.configuration.AfterWorkflowListener
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.toXd
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.toList
import kotlinx.dnq.util.hasChanges
import mu.KLogging
import org.springframework.stereotype.Service

@Service
class RequiredFieldsChecker : jetbrains.charisma.persistence.customfields.RequiredFieldsChecker, AfterWorkflowListener {
    override fun checkRequiredFieldsOnReport(issue: XdIssue) {
        // Passing false checks every visible required field, since a new issue has nothing to
        // compare against.
        checkRequiredFields(issue, false)
    }
    private fun checkRequiredFields(issue: XdIssue, onlyChanged: Boolean) {
        // Only visible required fields; when checking changes, also fields that were changed or just became visible
        val fields: List<XdProjectCustomField> = issue.project.fields.filter { valueField -> valueField.canBeEmpty.eq(false) }.toList().filter { projectCustomField ->
            projectCustomField.isVisibleInIssue(issue) && (!onlyChanged || CustomFieldType.hasChanges(issue.entity, projectCustomField.prototype.entity) || (projectCustomField.condition?.becomesVisibleInIssue(issue) ?: false))
        }
        // Only the first empty field in list order is reported, so an issue missing several values
        // fails on one at a time.
        val field: XdProjectCustomField? = fields.firstOrNull({ projectCustomField -> projectCustomField.prototype.getValues(issue).isEmpty() })
        if (field != null) {
            throw FieldRequiredException(issue.entity, RULE_FAKE_NAME, field.prototype.presentation)
        }
    }
    override fun onAfterWorkflowExecuted(issue: Entity) {
        val xdIssue: XdIssue = issue.toXd()
        // Returns without checking in these three cases, so a workflow result on such an issue is
        // never rejected here.
        if (xdIssue.isDraft || xdIssue.deleted || xdIssue.hasChanges(XdIssue::project)) {
            return
        }
        checkRequiredFields(xdIssue, true)
    }
    
    companion object : KLogging() {
        const val RULE_FAKE_NAME: String = "@jetbrains/required-custom-fields-feature"
    }
}
