/*
 * Points UsagesCalculator at user groups, the securedIssuesLinkId link and the "permittedGroup"
 * link name, so per-group usage counts are computed and cached the same way.
 */
package jetbrains.charisma.persistent.queries.usages

import jetbrains.charisma.persistent.queries.YouTrackTransientQueryEngine

object UserGroupsUsagesHandler : UsagesCalculator() {
    override fun getEntityType(queryEngine: YouTrackTransientQueryEngine) = queryEngine.userGroupType

    override fun getIssueToEntityLinkName() = "permittedGroup"

    override fun getEntityToIssueLinkId(queryEngine: YouTrackTransientQueryEngine) = queryEngine.securedIssuesLinkId
}
