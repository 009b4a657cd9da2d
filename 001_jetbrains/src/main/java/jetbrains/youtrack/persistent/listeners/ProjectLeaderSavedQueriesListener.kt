/*
 * Reacts to project creation, and to a change of a project's leader, by subscribing the leader to
 * a project-lead saved query and pinning the project for that leader. On creation both steps
 * always run; on update they run only when the leader property has changed. The query lookup uses
 * the leader's search request, the project short name and the assignee field's null-value text. If
 * no query is found, no watch rule is made, but the project is still pinned.
 */
package jetbrains.youtrack.persistent.listeners

import jetbrains.charisma.service.issueAssignee
import jetbrains.charisma.service.userProfileService
import jetbrains.charisma.smartui.watchFolder.DefaultSavedQueriesContainer
import jetbrains.youtrack.core.watchFolder.RuleType
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdWatchRule
import jetbrains.youtrack.persistent.setPinned
import kotlinx.dnq.toXd
import kotlinx.dnq.util.hasChanges
import org.springframework.stereotype.Component

@Component
class ProjectLeaderSavedQueriesListener : LocalXdListener<XdProject>() {

    override fun addedSync(added: XdProject) {
        createSavedQueries(added)
        added.setPinned(true, added.leader)
    }

    override fun updatedSync(old: XdProject, current: XdProject) {
        if (old.hasChanges(XdProject::leader)) {
            createSavedQueries(current)
            current.setPinned(true, current.leader)
        }
    }

    // Subscribes a real project leader to new issues of the project's lead query
    private fun createSavedQueries(project: XdProject) {
        val leader = project.leader
        // Service, system and guest accounts get no watch rule, yet both callers still pin the
        // project for them.
        if (!leader.isService && !leader.isSystem && !leader.isGuest){
            val searchRequest = userProfileService.getSearchRequest(leader.entity)
            val shortName = project.shortName
            DefaultSavedQueriesContainer.findProjectLeadExplicitQuery(
                    searchRequest, shortName, issueAssignee.getProjectField(project.entity)?.getProperty("nullValueText") as String?, true)
                    ?.let {
                        // A watch rule is looked up or created for this leader and query pair, and
                        // then notification on new issues is turned on.
                        val unassignedRule = XdWatchRule.findOrNew(leader, it.toXd())
                        unassignedRule.set(RuleType.NOTIFY_ON_NEW_ISSUE, true)
                    }
        }
    }
}
