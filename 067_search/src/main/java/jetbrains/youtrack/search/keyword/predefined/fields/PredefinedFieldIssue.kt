/*
 * Predefined field for issues matched by ID or number, whose only own behaviour is sorting results
 * by issue key through IssueService.
 */
package jetbrains.youtrack.search.keyword.predefined.fields

import jetbrains.charisma.service.IssueService
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.search.keyword.predefined.PredefinedField
import org.springframework.stereotype.Service

@Service("predefinedFieldIssue")
internal class PredefinedFieldIssue : PredefinedField(
        ordinal = 1900,
        aliasKey ="predefined_field.issue",
        treeKey = arrayOf("ISSUE_ID", "ISSUE_NUMBER")) {
    /**
     * A null direction is passed on as false.
     */
    override fun sort(issues: Iterable<Entity>, ascDirection: Boolean?): Iterable<Entity> {
        return IssueService.getIssuesSortedByKey(issues, ascDirection ?: false)
    }
}
