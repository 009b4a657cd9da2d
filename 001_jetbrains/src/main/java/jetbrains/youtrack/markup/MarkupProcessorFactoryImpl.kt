/*
 * Spring component registered as "markupRenderFactory" that hands out builders and holds one
 * shared wiki processor and one shared markdown processor. A caller gets a Builder from
 * createBuilder, sets options through chained calls, then calls render or removeMarkup. The
 * markdown flag picks the engine at call time, and each call runs in a transaction on the
 * transient store. Builder is an inner class, so it reaches the factory's shared processors
 * directly.
 */
package jetbrains.youtrack.markup

import jetbrains.exodus.database.transactional
import jetbrains.charisma.persistent.currentUser
import jetbrains.charisma.persistent.security
import jetbrains.charisma.service.userProfileService
import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.service.MarkupRender
import jetbrains.youtrack.api.service.MarkupRenderFactory

import org.springframework.stereotype.Component

@Component("markupRenderFactory")
class MarkupProcessorFactoryImpl : MarkupRenderFactory, MarkdownProvider {

    val wikiRender = WikiProcessor()

    private val markdownRender = MarkdownProcessor()

    override val processor: MarkdownProcessor
        get() = markdownRender

    /**
     * Each call returns a new Builder, so option flags set by one caller do not leak into another
     * caller's builder.
     */
    override fun createBuilder(): Builder {
        return Builder()
    }

    inner class Builder : MarkupRender {
        internal var noJs = false
        internal var noCSS = false
        internal var absoluteLinks = false
        /**
         * Defaults to false, so the wiki processor is used unless markdown(true) is called.
         */
        internal var markdown = false
        internal var contextIssue: Entity? = null
        internal var expandStacktraces = false

        override fun noJs(): MarkupRender {
            this.noJs = true
            return this
        }

        override fun noCSS(): MarkupRender {
            this.noCSS = true
            return this
        }

        override fun absoluteLinks(): MarkupRender {
            this.absoluteLinks = true
            return this
        }

        override fun markdown(markdown: Boolean): MarkupRender {
            this.markdown = markdown
            return this
        }

        override fun contextIssue(issue: Entity?): MarkupRender {
            this.contextIssue = issue
            return this
        }

        override fun expandStacktraces(expand: Boolean): MarkupRender {
            this.expandStacktraces = expand
            return this
        }

        /**
         * Falls back to the guest user when no user is current. It overwrites expandStacktraces,
         * so whichever of this call and expandStacktraces(...) runs last decides the value.
         */
        override fun useSettingFromCurrentUserProfile(): MarkupRender {
            val user = currentUser.get() ?: security.guest
            val displayUserProfile = userProfileService.getDisplayUserProfile(user)
            expandStacktraces = displayUserProfile.isExceptionsExpanded
            return this
        }

        override fun render(rawText: String?): String {
            if (rawText == null) {
                return ""
            }

            // The wiki branch is not given noCSS; only the markdown processor receives that flag.
            return DnqUtils.getTransientStore().transactional {
                if (markdown) {
                    processor.render(rawText, contextIssue, absoluteLinks, noJs, noCSS, expandStacktraces)
                } else {
                    wikiRender.render(rawText, contextIssue, absoluteLinks, noJs, expandStacktraces)
                }
            }
        }

        override fun removeMarkup(rawText: String?): String {
            if (rawText == null) {
                return ""
            }

            // The same markdown flag picks the engine here as in render, and the call also runs in
            // a transient-store transaction.
            return DnqUtils.getTransientStore().transactional {
                if (markdown) {
                    processor.removeMarkup(rawText)
                } else {
                    wikiRender.removeMarkup(rawText)
                }
            }
        }
    }
}
