/*
 * Keeps conditional custom fields consistent with their visibility conditions. The same pass runs
 * before and after workflows execute on an issue. For each project field that has a condition: if
 * the issue changed that field, a set value must be visible. Otherwise, a field that becomes
 * invisible is cleared. A field that becomes visible while empty receives the field's default
 * values.
 */
package jetbrains.charisma.customfields.complex.common

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields
import jetbrains.charisma.main.isEmpty
import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.workflow.configuration.AfterWorkflowListener
import jetbrains.youtrack.api.workflow.configuration.BeforeWorkflowListener
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.toXd
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query
import org.springframework.stereotype.Service

@Service
public open class ConditionalFieldIssueListener : AfterWorkflowListener, BeforeWorkflowListener {
    override fun onBeforeWorkflowExecuted(issue: Entity) {
        processConditionalFields(issue)
    }

    override fun onAfterWorkflowExecuted(issue: Entity) {
        processConditionalFields(issue)
    }

    private fun processConditionalFields(entity: Entity) {
        val issue = entity.toXd<XdIssue>()
        val fields = issue.project.fields
        // Only fields with a non-null condition are selected, which is what keeps the !! below
        // from throwing.
        val conditionalFields = fields.query(XdProjectCustomField::condition ne null).asSequence()
        for (field in conditionalFields) {
            val prototype = field.prototype
            val condition = field.condition!!
            if (CustomFieldType.hasChanges(entity, prototype.entity)) {
                // Only the first value is checked, so a field changed to empty skips the
                // visibility assertion.
                if (prototype.getValues(issue).firstOrNull() != null) condition.assertIsVisibleInIssue(issue)
            } else if (condition.becomesInvisibleInIssue(issue)) prototype.setValue(issue, null) else if (condition.becomesVisibleInIssue(issue) && prototype.getValues(issue).isEmpty()) prototype.setValues(issue, field.defaultValues)
        }
    }
}
