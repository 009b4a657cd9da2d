/*
 * Adapts the generic visibility delegate to issues: the security check and clearing go through the
 * persistent issue, and two property names identify the group and user links.
 */
package jetbrains.charisma.persistent

import jetbrains.charisma.persistent.visibility.VisibilityDelegate

class IssueVisibilityDelegate : VisibilityDelegate<Issue>() {
    override fun isSecured(thisRef: Issue): Boolean = thisRef.xdEntity.isSecured

    override fun setVisibleToAllUsers(thisRef: Issue) = thisRef.xdEntity.removeVisibilitySettings()

    override val groupPropertyName: String
        get() = "securedIssues"
    override val userPropertyName: String
        get() = "visibleIssues"
}
