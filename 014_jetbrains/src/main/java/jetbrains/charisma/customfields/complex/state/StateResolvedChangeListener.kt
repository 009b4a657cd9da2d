/*
 * Watches persisted states and, when a state's isResolved flag changes, queues a silent
 * transactional job on behalf of the logged-in user that recalculates resolved data for affected
 * issues. The job finds each distinct field prototype whose project field uses the state's bundle,
 * then pages through the issues that the state field type filters for that field and state,
 * calling IssueStateService on each. If there is no current user it throws before anything is
 * queued, so the change listener fails instead of skipping the recalculation.
 */
package jetbrains.charisma.customfields.complex.state

import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdState
import jetbrains.charisma.persistence.customfields.userActionJobContainer
import jetbrains.charisma.persistent.currentUser
import jetbrains.charisma.service.IssueStateService
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.listeners.GlobalXdListener

import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.drop
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.query
import kotlinx.dnq.query.take
import kotlinx.dnq.query.toList
import kotlinx.dnq.util.hasChanges

import org.springframework.stereotype.Component

@Component
class StateResolvedChangeListener : GlobalXdListener<XdState>() {
    override fun updatedSync(old: XdState, current: XdState) {
        if (old.hasChanges(XdState::isResolved)) {
            userActionJobContainer.addOrReplaceTransactionSafeSilentTransactionalJobOnBehalfOf(currentUser.get()
                    ?: throw RuntimeException("Could not start changing of resolved property in issues using ${current.name}" +
                    " state, because no logged-in user was found"), {
                val stateBundle = current.bundle
                for (field in XdBundleProjectCustomField.query(XdBundleProjectCustomField::bundle eq stateBundle).mapDistinct(XdBundleProjectCustomField::prototype).toList()) {
                    // page counts issues already processed and serves as the drop offset: with max
                    // 100 the first pass reads issues 0 to 99, the next uses drop(100), and the
                    // loop ends only after a pass returns no issues at all.
                    var goOn = true
                    var page = 0
                    val max = 100

                    // process issues in pages, flushing the session after each page
                    while (goOn) {
                        goOn = false

                        for (issue in singleStateFieldType.filterIssues(XdIssue.all().entityIterable, field.entity, current.entity).asQuery(XdIssue)
                                .drop(page).take(max).toList()) {
                            page++
                            goOn = true
                            IssueStateService.updateResolvedDateAndUntag(issue.entity)
                        }
                        DnqUtils.getCurrentTransientSession().flush()
                    }
                }
            }, "Recalculate resolved date", current.entity)
        }

    }
}
