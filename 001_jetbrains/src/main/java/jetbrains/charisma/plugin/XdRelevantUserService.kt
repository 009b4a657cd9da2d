/*
 * Declares prefix-based user lookups for given issues: one returns a set, and the other accepts a
 * null prefix.
 */
package jetbrains.charisma.plugin

import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser

interface XdRelevantUserService {
    fun getRelevantUsers(prefix: String, issues: Iterable<XdIssue>): Set<XdUser>
    fun suggestXdUsers(prefix: String?, issues: Iterable<XdIssue>): Iterable<XdUser>
}
