/*
 * Persistent issue comment holding its parent issue, author, optional editor and project, and a
 * deleted flag. Comments are made one of two ways: the init-only new wraps the base type's
 * creation, and the text-based new builds the entity through the legacy IssueCommentImpl
 * constructor. Access checks and temporary delete and restore all go to the legacy mpsType for
 * this entity.
 */
package jetbrains.youtrack.persistent

import jetbrains.charisma.persistent.IssueCommentImpl
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.core.security.Operation
import kotlinx.dnq.toXd
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdParent

open class XdIssueComment(entity: Entity) : XdBaseIssueComment(entity) {

    override var issue: XdIssue by xdParent(XdIssue::comments)
    var author: XdUser by xdLink1(XdUser)
    var updatedBy: XdUser? by xdLink0_1(XdUser)
    var deleted: Boolean by xdBooleanProp()
    var project: XdProject? by xdLink0_1(XdProject)

    companion object : XdLegacyEntityType<IssueCommentImpl, XdIssueComment>() {
        // Base comment initialization runs before the caller's init block
        override fun new(init: XdIssueComment.() -> Unit): XdIssueComment {
            return super.new {
                with(XdBaseIssueComment) { doInit() }
                init()
            }
        }

        // Does not go through the init-only new above; the legacy constructor makes the entity,
        // which is then wrapped, and init, if given, runs on the wrapper last.
        fun new(text: String, issue: XdIssue, author: XdUser, init: (XdIssueComment.() -> Unit)? = null): XdIssueComment {
            val entity = IssueCommentImpl.constructor(text, author.entity, issue.entity)
            val comment = entity.toXd<XdIssueComment>()
            if (init != null) {
                comment.init()
            }
            return comment
        }
    }

    /**
     * When no user is passed, the check runs for the logged-in user.
     */
    fun isAccessible(operation: Operation, user: XdUser = loggedInUser.toXd()): Boolean =
            XdIssueComment.mpsType.isAccessible(user.entity, operation, entity)

    fun deleteTemporarily() = XdIssueComment.mpsType.delete(entity)
    fun restoreTemporarily() = XdIssueComment.mpsType.restore(entity)
}
