/*
 * Supplies UsagesCalculator with the issue tag entity type, the issuesLinkId link and the "tags"
 * link name, so tag usage counts are computed and cached by the shared code.
 */
package jetbrains.charisma.persistent.queries.usages

import jetbrains.charisma.persistent.queries.YouTrackTransientQueryEngine

object TagUsagesHandler : UsagesCalculator() {
    private val issueToEntityLinkName = "tags"

    override fun getEntityType(queryEngine: YouTrackTransientQueryEngine) = queryEngine.issueTagType

    override fun getEntityToIssueLinkId(queryEngine: YouTrackTransientQueryEngine) = queryEngine.issuesLinkId

    override fun getIssueToEntityLinkName() = issueToEntityLinkName
}
