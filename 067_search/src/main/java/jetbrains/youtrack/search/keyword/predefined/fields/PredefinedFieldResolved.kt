/*
 * Defines the resolved date as a predefined field backed by XdIssue.resolved, with date handling
 * inherited from DateIssuePropertyPredefinedField.
 */
package jetbrains.youtrack.search.keyword.predefined.fields

import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.search.keyword.predefined.DateIssuePropertyPredefinedField
import kotlin.reflect.KMutableProperty1
import org.springframework.stereotype.Service

@Service("predefinedFieldResolved")
class PredefinedFieldResolved : DateIssuePropertyPredefinedField(700, "predefined_field.resolved", 70) {
    override val valueProperty: KMutableProperty1<XdIssue, Long?> get() = XdIssue::resolved
    /**
     * Reads the same property that valueProperty names, so both give one value.
     */
    override fun getValue(issue: XdIssue): Long? = issue.resolved
}
