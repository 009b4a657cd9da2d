/*
 * Deletes issue entities in one of two modes, and start runs it once when the application starts.
 * With no logged-in user it opens a transaction on the transient store and deletes issues whose
 * tmp flag is true. With a user, it passes userUIActionsContainer an action for that user that
 * deletes issues marked deleted that have no draftOwner. Both paths share doDelete.
 */
package jetbrains.charisma.persistence.user.draft

import jetbrains.charisma.main.LocalScoped
import jetbrains.charisma.persistence.attachments.userUIActionsContainer
import jetbrains.charisma.persistence.user.DraftRemover
import jetbrains.charisma.persistent.loggedInUserOrNull
import jetbrains.exodus.database.transactional
import jetbrains.exodus.entitystore.EntityRemovedInDatabaseException
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.application.AppLifecycleListener
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.toList
import org.springframework.stereotype.Service

@Service("draftRemover")
@LocalScoped
class RemoveDrafts : DraftRemover, AppLifecycleListener {
    override fun start() {
        removeDrafts()
    }

    override fun stop() {

    }

    override fun removeDrafts() {
        val currentUser = loggedInUserOrNull
        if (currentUser == null) {
            DnqUtils.getTransientStore().transactional {
                doDelete(XdIssue.filter { it.tmp.eq(true) })
            }
        } else {
            userUIActionsContainer.addActionBy(currentUser) {
                doDelete(XdIssue.filter { (it.deleted.eq(true)).and(it.draftOwner.eq(null)) })
            }
        }
    }

    private fun doDelete(query: XdQuery<out XdIssue>) {
        // The query result is read into a list before any entity is deleted.
        query.toList().forEachIndexed { i: Int, draft: XdIssue ->
            try {
                // An entity that is already removed is skipped, and the count still advances.
                draft.delete()
                // flush the session after every 100 deletions
                if ((i % 100) == 99) {
                    DnqUtils.getCurrentTransientSession().flush()
                }
            } catch (ignore: EntityRemovedInDatabaseException) {
            }
        }
    }
}
