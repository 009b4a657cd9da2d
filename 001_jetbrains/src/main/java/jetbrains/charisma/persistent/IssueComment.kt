/*
 * Maps an issue comment to a REST entity with its issue, author, deleted flag and checkboxes, and
 * checks access through the comment's persistent operations. On update, base fields are applied
 * only when the comment is new or updatable. A checkbox change returns early and fails with a
 * conflict if the sent text differs from the stored text. Otherwise an admin may reassign the
 * author, and a new comment gets the current user. The deleted flag is set afterwards, only when
 * the matching operation is allowed.
 */
package jetbrains.charisma.persistent

import javax.ws.rs.ClientErrorException
import javax.ws.rs.core.Response
import jetbrains.charisma.persistence.user.User
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.boolean
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.helpers.parent_many
import jetbrains.youtrack.persistent.XdIssueComment
import kotlinx.dnq.toXd

open class IssueComment : BaseIssueComment() {
    override val xdEntity: XdIssueComment get() = entity.toXd()

    override var issue: Issue? by parent_many(Issue::comments)

    override var author: User? by directed(User::class)

    var deleted: Boolean by boolean()

    var checkboxes: List<CheckBox>? by checkboxes(IssueComment::text, IssueComment::usesMarkdown)

    override fun canAccess(): Boolean = xdEntity.isAccessible(Operation.READ)

    /**
     * Kotlin binds && before ||, so update is allowed with read plus update access, or with delete
     * access alone.
     */
    override fun canUpdate(): Boolean = canAccess() && xdEntity.isAccessible(Operation.UPDATE)
            || xdEntity.isAccessible(Operation.DELETE)

    override fun canDelete(): Boolean = canAccess() && xdEntity.isAccessible(Operation.DELETE_NOT_OWN)

    override fun updateFrom(that: jetbrains.gap.resource.Entity) {
        val currentUser = XodusDatabase.wrap(User::class.java, loggedInUser as Entity)
        val isNew = entity.isNew
        // Captured before super.updateFrom can overwrite it, so the conflict check compares
        // against the stored text.
        val currentText = text
        if (isNew || xdEntity.isAccessible(Operation.UPDATE)) {
            super.updateFrom(that)

            when {
                that.provides(IssueComment::checkboxes) -> {

                    // Reject changes made against an outdated text
                    if (that is IssueComment && that.provides(IssueComment::text) && that.text != currentText) {
                        throw ClientErrorException(Response.Status.CONFLICT)
                    }

                    apply(that, IssueComment::checkboxes)
                    return
                }

                that.provides(IssueComment::author) && currentUser.xdEntity.hasPermission(Permission.ADMIN_UPDATE_APP) -> {

                    author = User.find((that as IssueComment).author!!)

                }

                isNew -> {

                    author = currentUser
                }
            }
        }

        if (that.provides(IssueComment::deleted)) {
            val value = (that as IssueComment).deleted

            // Restoring one's own comment needs only UPDATE; deleting, or restoring another user's
            // comment, needs DELETE.
            val operation = if (!value && author == currentUser) Operation.UPDATE else Operation.DELETE

            if (xdEntity.isAccessible(operation)) {
                deleted = value
            }
        }
    }
}
