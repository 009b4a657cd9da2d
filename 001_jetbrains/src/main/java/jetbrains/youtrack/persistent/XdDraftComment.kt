/*
 * Stores a draft comment that is tied to one issue and one owning user, and turns it into a posted
 * issue comment through the legacy type's report. New drafts get the logged-in user as owner.
 */
package jetbrains.youtrack.persistent

import jetbrains.charisma.persistent.DraftCommentImpl
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import kotlinx.dnq.toXd
import kotlinx.dnq.xdLink1
import kotlinx.dnq.link.OnDeletePolicy

open class XdDraftComment(entity: Entity) : XdBaseIssueComment(entity) {
    override var issue: XdIssue by xdLink1(XdIssue, onDelete = OnDeletePolicy.CLEAR)

    /**
     * A user cannot be deleted while this link still points to them.
     */
    var owner: XdUser by xdLink1(XdUser::draftComments, onDelete = OnDeletePolicy.CLEAR, onTargetDelete = OnDeletePolicy.FAIL)

    fun report(): XdIssueComment {
        val mps = mpsType
        val rep = mps.report(entity)
        return rep.toXd()
    }

    companion object : XdLegacyEntityType<DraftCommentImpl, XdDraftComment>() {
        override fun new(init: XdDraftComment.() -> Unit) = super.new {
            doInit()

            owner = loggedInUser.toXd()

            // Runs after the owner is set, so the caller's init can replace it.
            init()
        }
    }
}
