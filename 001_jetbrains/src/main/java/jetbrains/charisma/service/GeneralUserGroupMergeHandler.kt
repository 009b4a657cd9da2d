/*
 * Keeps group-based access consistent when one user group is merged into another or deleted. On
 * merge, every aggregated user of the source group is added to the target through the security
 * service. The source icon is copied only if the target has none. The source group is then swapped
 * for the target in the permittedGroup links of issues, comments and attachments. On deletion, the
 * successor is added to those same links. hasUsages reports whether any of these three kinds of
 * entity still names the group.
 */
package jetbrains.charisma.service

import jetbrains.charisma.persistent.security
import jetbrains.exodus.query.LinkEqual
import jetbrains.youtrack.persistent.XdBaseIssueComment
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueAttachment
import jetbrains.youtrack.persistent.XdUserGroup
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.query
import org.springframework.stereotype.Service

@Service
class GeneralUserGroupMergeHandler: XdUserGroupMergeHandler {
    override fun groupMerged(from: XdUserGroup, to: XdUserGroup) {
        for (user in from.aggregatedUsers.asIterable()) {
            security.addUserToUserGroup(user.entity, to.entity)
        }
        if (to.icon == null) {
            to.icon = from.icon
        }

        // Each query matches entities whose permittedGroup link includes the source group.
        // Removing it and adding the target keeps the entity restricted without leaving a link to
        // the merged group.
        for (issue in XdIssue.query(LinkEqual("permittedGroup", from.entity)).asSequence()) {
            issue.permittedGroup.remove(from)
            issue.permittedGroup.add(to)
        }

        for (commentG in XdBaseIssueComment.query(LinkEqual("permittedGroup", from.entity)).asSequence()) {
            commentG.permittedGroup.remove(from)
            commentG.permittedGroup.add(to)
        }

        for (attachment in XdIssueAttachment.query(LinkEqual("permittedGroup", from.entity)).asSequence()) {
            attachment.permittedGroup.remove(from)
            attachment.permittedGroup.add(to)
        }
    }

    override fun groupDeleted(deleted: XdUserGroup, successor: XdUserGroup) {
        for (issue in XdIssue.query(LinkEqual("permittedGroup", deleted.entity)).asSequence()) {
            issue.permittedGroup.add(successor)
        }
        for (commentG in XdBaseIssueComment.query(LinkEqual("permittedGroup", deleted.entity)).asSequence()) {
            commentG.permittedGroup.add(successor)
            commentG.permittedGroup.remove(deleted)
        }
        for (attachment in XdIssueAttachment.query(LinkEqual("permittedGroup", deleted.entity)).asSequence()) {
            attachment.permittedGroup.add(successor)
        }
    }

    /**
     * Checks issues, then comments, then attachments, and stops at the first non-empty query.
     */
    override fun hasUsages(group: XdUserGroup): Boolean {
        return XdIssue.query(LinkEqual("permittedGroup", group.entity)).isNotEmpty
                || XdBaseIssueComment.query(LinkEqual("permittedGroup", group.entity)).isNotEmpty
                || XdIssueAttachment.query(LinkEqual("permittedGroup", group.entity)).isNotEmpty
    }
}
