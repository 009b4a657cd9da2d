/*
 * Adds two user-suggestion queries returning XdUser to the visibility provider contract: one
 * scoped to a single issue, one to a Context with selected projects.
 */
package jetbrains.charisma.persistent.security

import jetbrains.charisma.persistence.security.VisibilityOptionsProvider
import jetbrains.charisma.smartui.persistent.Context
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser

interface XdVisibilityOptionsProvider : VisibilityOptionsProvider {
    fun getSortedUsersForVisibility(issue: XdIssue, prefix: String?): Iterable<XdUser>
    fun getSortedUsersForVisibility(ctx: Context, prefix: String?): Iterable<XdUser>
}
