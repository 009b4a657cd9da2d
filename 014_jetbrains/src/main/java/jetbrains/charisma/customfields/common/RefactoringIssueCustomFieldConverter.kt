/*
 * Base for custom field converters that copy each issue's values from one prototype to another.
 * moveRefs walks the issues from getIssues in batches and converts each one. During the whole run
 * the current thread is registered as ignored by the rule engine. Subclasses supply getNewValues
 * and may narrow getIssues.
 */
package jetbrains.charisma.customfields.common

import jetbrains.charisma.customfields.persistence.XdAbstractCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.plugin.CustomFieldConverter
import jetbrains.charisma.main.isEmpty
import jetbrains.youtrack.api.application.ruleEngine
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.refactoring.processInBatches

import kotlinx.dnq.query.XdQuery

abstract class RefactoringIssueCustomFieldConverter(): CustomFieldConverter() {
    /**
     * Move refs from fromPrototype to toPrototype
     */
    protected fun moveRefs(fromPrototype: XdAbstractCustomFieldPrototype, toPrototype: XdCustomFieldPrototype) {
        try {
            // The finally block unregisters the thread even if a batch throws, so a failed
            // conversion does not leave it ignored.
            ruleEngine.addIgnoreThread()
            getIssues(fromPrototype).processInBatches("%d issues processed") {
                convertIssue(it, fromPrototype, toPrototype)
            }
        }
        finally {
            ruleEngine.removeIgnoreThread()
        }
    }

    /**
     * By default every issue is visited; convertIssue then skips those whose old field has no
     * values.
     */
    protected open fun getIssues(prototype: XdAbstractCustomFieldPrototype): XdQuery<XdIssue> {
        return XdIssue.all()
    }

    private fun convertIssue(issue: XdIssue, fromPrototype: XdAbstractCustomFieldPrototype, toPrototype: XdCustomFieldPrototype) {
        val oldValues = fromPrototype.getValues(issue)
        if (oldValues.isEmpty()) return
        toPrototype.setValues(issue, getNewValues(oldValues))
    }
}
