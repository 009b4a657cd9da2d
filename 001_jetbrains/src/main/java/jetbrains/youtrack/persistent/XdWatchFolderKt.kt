/*
 * Extension helpers that pass an issue's entity and a tag name to the legacy tag code; a non-null
 * result becomes a typed tag, and null is returned unchanged.
 */
@file:JvmName("XdWatchFolderKt")

package jetbrains.youtrack.persistent

import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.smartui.persistent.IssueTagImpl

import kotlinx.dnq.toXd

fun XdIssue.addTag(user: XdUser = loggedInUser.toXd(), tagName: String): XdIssueTag? {
    return IssueTagImpl.addTag(entity, user.entity, tagName)?.toXd()
}

fun XdIssue.removeTag(tagName: String): XdIssueTag? {
    return IssueTagImpl.removeTag(entity, tagName)?.toXd()
}
