/*
 * Registers the markdown-tracking listeners on the transient entity store once service
 * initialization has finished. Issue comments and issues both use the generic listener, and draft
 * comments use their own listener type. No dependee names are reported.
 */
package jetbrains.youtrack.persistent.listeners

import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.persistent.XdDraftComment
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.springframework.configuration.runtime.ServiceLocatorListener
import kotlinx.dnq.listener.addListener
import org.springframework.stereotype.Service

@Service
class MarkdownPropertyChangeListenerInstaller : ServiceLocatorListener {
    override fun onAfterInit() {
        val store = transientEntityStore
        // Each registration gets a fresh listener instance, so no listener is shared between
        // entity types.
        XdIssueComment.addListener(store, MarkdownPropertyChangeListener())
        XdIssue.addListener(store, MarkdownPropertyChangeListener())
        XdDraftComment.addListener(store, CommentDraftMarkdownChangeListener())
    }

    override fun getDependeeNames(): List<String> = emptyList()
}
