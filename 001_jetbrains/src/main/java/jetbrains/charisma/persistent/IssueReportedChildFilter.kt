/*
 * Child filter that keeps only accessible, non-draft issues; it ignores the child argument and
 * rejects any value that is not an Issue.
 */
package jetbrains.charisma.persistent

import jetbrains.gap.resource.Entity

object IssueReportedChildFilter : (Entity, Any?) -> Boolean{
    override fun invoke(child : Entity, it: Any?): Boolean = it is Issue && !it.isDraft && it.canAccess()
}
