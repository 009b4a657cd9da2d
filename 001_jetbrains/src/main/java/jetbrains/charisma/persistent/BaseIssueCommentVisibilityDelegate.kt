package jetbrains.charisma.persistent

import jetbrains.charisma.persistent.visibility.VisibilityDelegate

internal class BaseIssueCommentVisibilityDelegate(val comment: BaseIssueComment) : VisibilityDelegate<BaseIssueComment>() {
    override fun isSecured(thisRef: BaseIssueComment): Boolean = thisRef.xdEntity.isSecured
    override fun setVisibleToAllUsers(thisRef: BaseIssueComment) {
        // acts on the comment that owns this delegate, not on the passed reference
        comment.xdEntity.removeVisibilitySettings()
    }

    /**
     * Names of the user and group links through which the base delegate stores who can see a
     * comment.
     */
    override val userPropertyName: String = "visibleComments"
    override val groupPropertyName: String = "securedComments"
}
