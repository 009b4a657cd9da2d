/*
 * Turns an issue's tags into a new list in the same order by casting each tag to DatabaseEntity,
 * taking its findSecured result and casting that back to IssueTag.
 */
package jetbrains.charisma.persistent

import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.util.findSecured

internal object IssueUpdateFromTags : Function1<jetbrains.charisma.persistent.Issue, List<jetbrains.charisma.persistent.issueFolders.IssueTag>> {
    override fun invoke(issue: Issue): List<jetbrains.charisma.persistent.issueFolders.IssueTag> {
        return issue.tags.map { ((it as DatabaseEntity).findSecured()) as jetbrains.charisma.persistent.issueFolders.IssueTag }
    }
}
