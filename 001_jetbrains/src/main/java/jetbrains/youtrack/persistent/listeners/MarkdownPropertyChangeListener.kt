/*
 * Keeps the logged-in user's general profile markdown flag in step with the text containers they
 * create or edit. On creation, the flag copies the new entity's value. On update, it is written
 * only when the entity's value actually changed. Nothing is stored when no user is logged in or
 * while the rule engine's ignore-thread check is true.
 */
package jetbrains.youtrack.persistent.listeners

import jetbrains.charisma.persistent.loggedInUserOrNull
import jetbrains.charisma.service.userProfileService
import jetbrains.youtrack.api.application.ruleEngine
import jetbrains.youtrack.persistent.XdTextContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.listener.XdEntityListener
import mu.KLogging

// Stores the logged-in user's latest markdown choice in their profile
class MarkdownPropertyChangeListener<T> : XdEntityListener<T> where T : XdEntity, T : XdTextContainer {

    override fun addedSync(added: T) {
        val user = jetbrains.charisma.persistent.loggedInUserOrNull ?: return
        val profile = userProfileService.getGeneralUserProfile(user)
        val usesMarkdown = added.usesMarkdown
        // On creation, the user and profile are resolved before this check, and only the profile
        // write is skipped.
        if (!ruleEngine.isIgnoreThread()) {
            profile.isUseMarkdown = usesMarkdown
        }
    }

    override fun updatedSync(old: T, current: T) {
        if (!ruleEngine.isIgnoreThread()) {
            val user = jetbrains.charisma.persistent.loggedInUserOrNull ?: return
            val profile = userProfileService.getGeneralUserProfile(user)
            if (old.usesMarkdown != current.usesMarkdown) {
                profile.isUseMarkdown = current.usesMarkdown
            }
        }
    }

    companion object : KLogging()
}
