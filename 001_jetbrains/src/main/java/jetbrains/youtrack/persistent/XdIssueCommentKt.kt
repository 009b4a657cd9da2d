/*
 * Finds the user's draft comment on this issue, or null when none exists; without a user argument,
 * the logged-in user's drafts are searched.
 */
@file:JvmName("XdIssueCommentKt")

package jetbrains.youtrack.persistent

import jetbrains.charisma.persistent.loggedInUser
import kotlinx.dnq.toXd
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull

fun XdIssue.findCommentDraft(user: XdUser = loggedInUser.toXd()) : XdDraftComment? {
    return (user.draftComments.firstOrNull(XdDraftComment::issue eq this))
}
