package jetbrains.charisma.shortcuts

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

/**
 * The shortcuts of the single issue page, its in-place editor, the header's watch folders and the
 * collapsed stack traces of the wiki markup.
 */
@Configuration
class IssueViewShortcuts {

    @Bean("editIssueShortcut")
    fun editIssueShortcut() = newKeyStroke("shortcuts.issue-view.editIssue") {
        name = "EditIssue"
        bind { KeyKt("F2") }
    }

    @Bean("cancelEditShortcut")
    fun cancelEditShortcut() = newKeyStroke("shortcuts.issue-view.cancelEdit") {
        name = "CancelEdit"
        bind { KeyList.ESC }
    }

    @Bean("submitIssueEditShortcut")
    fun submitIssueEditShortcut() = newKeyStroke("shortcuts.issue-view.submitIssueEdit") {
        name = "SubmitIssueEdit"
        bind { CTRL + KeyList.ENTER }
    }

    @Bean("goBackShortcut")
    fun goBackShortcut() = newKeyStroke("shortcuts.issue-view.goBack") {
        name = "GoBack"
        bind { CTRL + ALT + KeyList.UP }
    }

    @Bean("prevIssueShortcut")
    fun prevIssueShortcut() = newKeyStroke("shortcuts.issue-view.prevIssue") {
        name = "PrevIssue"
        bind { CTRL + ALT + KeyList.LEFT }
    }

    @Bean("nextIssueShortcut")
    fun nextIssueShortcut() = newKeyStroke("shortcuts.issue-view.nextIssue") {
        name = "NextIssue"
        bind { CTRL + ALT + KeyList.RIGHT }
    }

    @Bean("switchToCommentsTabShortcut")
    fun switchToCommentsTabShortcut() = newKeyStroke("shortcuts.issue-view.switchToCommentsTab") {
        name = "SwitchToCommentsTab"
        bind { ALT + SHIFT + "C" }
    }

    @Bean("switchToHistoryTabShortcut")
    fun switchToHistoryTabShortcut() = newKeyStroke("shortcuts.issue-view.switchToHistoryTab") {
        name = "SwitchToHistoryTab"
        bind { ALT + SHIFT + "H" }
    }

    @Bean("switchToLinksTabShortcut")
    fun switchToLinksTabShortcut() = newKeyStroke("shortcuts.issue-view.switchToLinksTab") {
        name = "SwitchToLinksTab"
        bind { ALT + SHIFT + "L" }
    }

    @Bean("myWatchFolderShortcut")
    fun myWatchFolderShortcut() = newKeyStroke("shortcuts.header.myWatchFolder") {
        name = "MyWatchFolder"
        bind { ALT + SHIFT + "F" }
    }

    /**
     * Two bindings of one action: the "=" key beside the digits, and the numeric keypad's "+".
     */
    @Bean("expandCollapseExceptionsShortcut")
    fun expandCollapseExceptionsShortcut() = newKeyStroke("shortcuts.wiki.expandCollapseExceptions") {
        name = "ExpandCollapseExceptions"
        bind { CTRL + SHIFT + "=" }
    }

    @Bean("expandCollapseExceptionsIdeaShortcut")
    fun expandCollapseExceptionsIdeaShortcut() = newKeyStroke("shortcuts.wiki.expandCollapseExceptions") {
        name = "ExpandCollapseExceptions_IDEA"
        bind { CTRL + SHIFT + "+" }
    }
}
