/*
 * Gives each newly added user who is neither a system nor a service user watch rules on three
 * default saved queries: reported by me, assigned to me and commented by me. Each folder is
 * fetched or created through DefaultSavedQueriesContainer, and a folder that comes back null is
 * skipped without a rule.
 */
package jetbrains.youtrack.persistent.listeners

import jetbrains.charisma.service.userProfileService
import jetbrains.charisma.service.userService
import jetbrains.charisma.smartui.watchFolder.DefaultSavedQueriesContainer
import jetbrains.youtrack.core.watchFolder.RuleType
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdWatchFolder
import jetbrains.youtrack.persistent.XdWatchRule
import kotlinx.dnq.toXd
import org.springframework.stereotype.Component

@Component
class CreateUserDefaultSavedQueriesListener : LocalXdListener<XdUser>() {
    override fun addedSync(added: XdUser) {
        if (!added.isSystem && !added.isService) {
            // The folders come from the search requests of userService.root, not from the new
            // user's own; only the watch rules are tied to the added user.
            val savedQueries = userProfileService.getSearchRequest(userService.root)

            // Reported-by-me notifies on comments, resolution, updates and votes, and is pinned.
            DefaultSavedQueriesContainer.getOrTryToCreateReportedByMe(savedQueries)?.let { folder ->
                XdWatchRule.findOrNew(added, folder.toXd<XdWatchFolder>()).apply {
                    set(RuleType.NOTIFY_ON_COMMENT_POST, true)
                    set(RuleType.NOTIFY_ON_ISSUE_RESOLVE, true)
                    set(RuleType.NOTIFY_ON_ISSUE_UPDATE, true)
                    set(RuleType.NOTIFY_ON_VOTE, true)
                    set(RuleType.PINNED, true)
                }
            }
            // Assigned-to-me uses the same flags plus new-issue notifications, the widest set of
            // the three.
            DefaultSavedQueriesContainer.getOrTryToCreateAssignedToMe(savedQueries)?.let { folder ->
                XdWatchRule.findOrNew(added, folder.toXd<XdWatchFolder>()).apply {
                    set(RuleType.NOTIFY_ON_NEW_ISSUE, true)
                    set(RuleType.NOTIFY_ON_COMMENT_POST, true)
                    set(RuleType.NOTIFY_ON_ISSUE_RESOLVE, true)
                    set(RuleType.NOTIFY_ON_ISSUE_UPDATE, true)
                    set(RuleType.NOTIFY_ON_VOTE, true)
                    set(RuleType.PINNED, true)
                }
            }
            // Commented-by-me notifies only on new comments and is pinned.
            DefaultSavedQueriesContainer.getOrTryToCreateCommentedByMe(savedQueries)?.let { folder ->
                XdWatchRule.findOrNew(added, folder.toXd<XdWatchFolder>()).apply {
                    set(RuleType.NOTIFY_ON_COMMENT_POST, true)
                    set(RuleType.PINNED, true)
                }
            }
        }
    }
}
