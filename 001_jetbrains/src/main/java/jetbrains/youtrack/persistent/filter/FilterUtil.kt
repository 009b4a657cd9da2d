/*
 * Defines shared queries for filters: one selects issues whose attachments link is set, the other
 * narrows a comment query to the comments a given user may read.
 */
package jetbrains.youtrack.persistent.filter

import jetbrains.charisma.persistent.IssueCommentImpl
import jetbrains.exodus.query.LinkNotNull
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.query

val issuesWithAttachments: XdQuery<XdIssue>
    get() = XdIssue.query(LinkNotNull("attachments"))

fun XdQuery<out XdIssueComment>.applyReadPermissions(user: XdUser): XdQuery<XdIssueComment> = IssueCommentImpl.applyReadPermissions(entityIterable, user.entity).asQuery(XdIssueComment)
