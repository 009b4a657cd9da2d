/*
 * Holds per-thread Markdown rendering options. execute sets them while one lambda runs and resets
 * them to defaults afterwards, even when the lambda throws.
 */
package jetbrains.youtrack.markup

import jetbrains.charisma.main.threadLocal
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdIssue

import org.springframework.stereotype.Component

@Component
class MarkdownProcessingContext {
    final var issue: XdIssue? by threadLocal(null) ; private set
    final var absoluteUrls: Boolean by threadLocal(false) ; private set
    final var noJs: Boolean by threadLocal(false) ; private set
    final var noCss: Boolean by threadLocal(false) ; private set
    final var expandStacktraces : Boolean by threadLocal(false) ; private set
    /**
     * Writable within the module. execute does not set it on entry, but resets it to 0 on exit, so
     * each later run on the thread starts from zero.
     */
    var checkboxCounter: Int? by threadLocal(0) ; internal set

    fun <T> execute(issue: Entity?,
                    absoluteUrls: Boolean,
                    noJs: Boolean,
                    noCSS: Boolean,
                    expandStacktraces: Boolean,
                    lambda: () -> T): T {
        try {
            // A null entity leaves issue null; otherwise the entity is wrapped as an XdIssue.
            this.issue = issue?.let { XdIssue.wrap(it) }
            this.absoluteUrls = absoluteUrls
            this.noJs = noJs
            this.noCss = noCSS
            this.expandStacktraces = expandStacktraces
            return lambda()
        } finally {
            this.issue = null
            this.absoluteUrls = false
            this.noJs = false
            this.noCss = false
            this.expandStacktraces = false
            this.checkboxCounter = 0
        }
    }
}
