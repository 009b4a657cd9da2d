/*
 * Turns @-mentions in Markdown text into links to user profiles, and registers the matching
 * renderer factory. For a logged-in user with READ_PROFILE, the post-processor looks up each
 * captured login and emits a UserLink that shows the full name. Mentions that do not resolve to a
 * user stay as text.
 */
package jetbrains.youtrack.markup.extensions

import java.util.regex.Pattern

import jetbrains.charisma.persistent.loggedInUserOrNull
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.charisma.service.userFilterService
import jetbrains.charisma.service.userProfileService
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.XdUser

import kotlinx.dnq.toXd

import unnamed.markdownProcessingContext

import org.commonmark.node.Node
import org.commonmark.node.Text
import org.commonmark.parser.Parser
import org.commonmark.renderer.html.HtmlRenderer

class UserLinkExtension : Parser.ParserExtension, HtmlRenderer.HtmlRendererExtension {
    override fun extend(parserBuilder: Parser.Builder) {
        parserBuilder.postProcessor(UserLinkPostProcessor())
    }

    override fun extend(rendererBuilder: HtmlRenderer.Builder) {
        rendererBuilder.nodeRendererFactory(UserLinkNodeRendererFactory)
    }

    class UserLinkPostProcessor : RegexpLinkPostProcessor() {
        companion object {
            /**
             * An @ followed by 2 to 40 letters, digits or any of + . | - = @ _; group 2 is the
             * login without the @.
             */
            private val pattern = Pattern.compile("([@])(([\\p{IsAlphabetic}0-9]|[+.|\\-=@_]){2,40})")
        }

        override val shouldProcess: Boolean
            get() {
                val loggedInUser = loggedInUserOrNull
                return if (loggedInUser != null) {
                    loggedInUser.hasPermission(Permission.READ_PROFILE)
                } else {
                    false
                }
            }

        override val extractor: RegexpExtractor = object : RegexpExtractor(pattern, 2) {
            override fun isApplicableMatchPosition(start: Int, end: Int, inputText: String): Boolean {
                // A match counts only at the start of the text or after a character that is not a
                // letter or digit, so the @ in name@host is skipped.
                if (start == 0) return true
                val prevChar = symbolAtPosition(start - 1, inputText)
                return prevChar == null || !prevChar.isLetterOrDigit()
            }

            private fun symbolAtPosition(symbolPosition: Int, text: String): Char? =
                    if (symbolPosition >= text.length) null else text[symbolPosition]
        }

        override fun replacementOf(result: RegexpExtractionResult): ReplacementResult {
            val login = result.extracted
            val referencedUser = userFilterService.searchGreedyByLogin(login)?.toXd<XdUser>()

            var linkNode: Node
            var last: Int
            if (referencedUser == null) {
                // An unknown login is written back as @login, and the whole match is consumed.
                linkNode = Text("@$login")
                last = result.end
            } else {
                linkNode = referencedUser.let { user ->
                    UserLink(user).apply {
                        destination = if (markdownProcessingContext.absoluteUrls) {
                            userProfileService.getAbsoluteProfileUrl(user.entity)
                        } else {
                            userProfileService.getRelativeProfileUrl(user.entity)
                        }
                        title = user.fullName
                        appendChild(Text("@${user.fullName}"))
                    }
                }
                // When the found user's login is shorter than the captured text, the extra
                // characters return as plain text: @jdoe. captures jdoe., and with login jdoe this
                // returns end minus 1, leaving the dot.
                last = result.end - (login.length - referencedUser.login.length)
            }
            return ReplacementResult(last, linkNode)
        }
    }

}
