/*
 * Picks the target issue for a command typed without an issue ID by taking the last issue the user
 * was notified about from XdJabberBotState. It returns that issue with the unchanged command text
 * only when the notification is neither too fresh nor too old and the user can read the issue. In
 * every other case it returns only a message for the user: a confirmation prompt, a
 * cannot-determine notice with help, or a permission notice. Successful uses are counted in
 * statistics.
 */
package jetbrains.youtrack.jabber.bot

import jetbrains.charisma.persistent.IssueImpl
import jetbrains.dnq.lang.asPersistentClass
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.statistics.StatisticsFeatureDescription
import jetbrains.youtrack.api.statistics.statisticsService
import jetbrains.youtrack.core.security.Operation

import mu.KLogging

class LastNotificationIssueMessageSplitter : MessageSplitter {
    var feature: StatisticsFeatureDescription = StatisticsFeatureDescription("jabber", "commandWithLastIssue")

    override fun splitMessage(message: String, state: XdJabberBotState): IssuesAndCommand {
        val issueWithActivationTime = state.lastNotificationIssueWithTime

        val issue = issueWithActivationTime.first
        if (issue != null) {
            // The !! assumes a time is always stored with the issue; a missing time throws here.
            val contextIssueChangeTime = issueWithActivationTime.second!!

            val curTime = System.currentTimeMillis()
            // With limits of 10 s and 1 s, the check amounts to under 10 s: a notification 4 s ago
            // asks for confirmation, while one 12 s ago goes on.
            if (state.issuesCameWithoutDelay &&
                    (curTime - contextIssueChangeTime < JabberMessageListener.MIN_TIME_TO_IGNORE_ISSUE_ID_CHANGE ||
                            curTime - contextIssueChangeTime < JabberMessageListener.MIN_TIME_AFTER_LAST_NOTIFICATION)) {
                //we just fetched this issue from YouTrack, are you sure that wanted to modify it?
                val resultString = localizer.localizedMsg("LastNotificationIssueMessageSplitter.Warning_Are_you_sure_{0}_is_the_issue_ID_you_wanted_to_modify", issue.idReadable) + "<br/>  " +
                        localizer.localizedMsg("LastNotificationIssueMessageSplitter.To_apply_command_to_issue_{0}_type_{1}", issue.idReadable, issue.idReadable + " " + message)


                // The single-argument form carries only text for the user and no issues.
                return IssuesAndCommand(resultString)
            }

            // Strictly more than 300000 ms, so a notification exactly five minutes old is still
            // used.
            if (curTime - contextIssueChangeTime > JabberMessageListener.MAX_TIME_AFTER_LAST_NOTIFICATION) {
                //it's been too long since last notification, I don't remember it anymore
                return IssuesAndCommand(cantDetermineIssueMessage + message + "<br/>" + JabberMessageListener.helpMessage)
            }

            // Checks READ access on the issue entity through its persistent class.
            if (!(issue.entity.asPersistentClass() as IssueImpl).isAccessible(Operation.READ, issue.entity)) {
                val s = localizer.localizedMsg("LastNotificationIssueMessageSplitter.You_do_not_have_permissions_to_update_this_issue")
                return IssuesAndCommand(s)
            }

            logger.info { "Using issue from context " + issue.idReadable }
            statisticsService.incForUser(feature)
            // Only this path returns both an issue and the command.
            return IssuesAndCommand(sequenceOf(issue.entity), message)
        }

        // Reached when no issue was ever recorded in the state.
        return IssuesAndCommand(cantDetermineIssueMessage + message + "<br/>" + JabberMessageListener.helpMessage)
    }

    companion object : KLogging() {
        private val cantDetermineIssueMessage: String
            get() {
                // Rebuilt on each access; the example prefix "XX-123 " is shown on its own line.
                val s = localizer.localizedMsg("LastNotificationIssueMessageSplitter.Cannot_determine_issue_to_apply_the_command_to_You_can_type_issues_at_the_beginning_of_the_command_{0}", "<br/>XX-123 ")

                return s
            }
    }
}
