/*
 * Registers three issue-view keyboard shortcuts as Spring beans; each one is built by newKeyStroke
 * from a string key, a display name and one or more bind blocks that combine modifiers with a key.
 */
package jetbrains.charisma.shortcuts

import jetbrains.mps.webr.runtime.util.UserOS

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class ExtendedIssueViewShortcuts {

    @Bean("newLinkedIssueShortcut")
    fun newLinkedIssueShortcut() = newKeyStroke("shortcuts.issue-view.newLinkedIssue") {
        name = "NewLinkedIssue"
        bind { CTRL + SHIFT + "2" }
    }

    /**
     * The bean id comes from the annotation, so it stays openQuickSearchDialogShortcut even though
     * the method name has no Shortcut suffix.
     */
    @Bean("openQuickSearchDialogShortcut")
    fun openQuickSearchDialog() = newKeyStroke("shortcuts.issue-view.openQuickSearchDialog") {
        name = "OpenQuickSearchDialog"
        // The Cmd+K binding is tied to UserOS.MACINTOSH, while the Ctrl+K bind below takes no OS
        // argument.
        bind(UserOS.MACINTOSH) { CMD + "K" }
        bind { CTRL + "K" }
    }

    @Bean("toggleDistractionFreeModeShortcut")
    fun toggleDistractionFreeModeShortcut() = newKeyStroke("jetbrains.youtrack.agile.sprint.js.Fullscreen") {
        name = "Fullscreen"
        bind { CTRL + ALT + "D" }
    }
}
