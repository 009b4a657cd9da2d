/*
 * Propagates a change to a draft comment's usesMarkdown flag: the new value is stored in the
 * logged-in user's general profile and copied to every empty draft of the draft's owner.
 */
package jetbrains.youtrack.persistent.listeners

import jetbrains.charisma.persistent.DraftCommentImpl
import jetbrains.charisma.persistent.loggedInUserOrNull
import jetbrains.charisma.service.userProfileService
import jetbrains.youtrack.api.application.ruleEngine
import jetbrains.youtrack.persistent.XdDraftComment
import kotlinx.dnq.listener.XdEntityListener
import kotlinx.dnq.toXd

class CommentDraftMarkdownChangeListener : XdEntityListener<XdDraftComment> {
    override fun updatedSync(old: XdDraftComment, current: XdDraftComment) {
        if (ruleEngine.isIgnoreThread) {
            return
        }

        // Stops early when nobody is logged in; the profile is fetched before the flag comparison,
        // so this happens even when nothing changed.
        val profile = userProfileService.getGeneralUserProfile(loggedInUserOrNull ?: return)
        if (old.usesMarkdown != current.usesMarkdown) {
            val usesMarkdown = current.usesMarkdown
            profile.isUseMarkdown = usesMarkdown
            DraftCommentImpl.getEmptyDrafts(current.owner.entity).forEach {
                it.toXd<XdDraftComment>().usesMarkdown = usesMarkdown
            }
        }
    }
}
