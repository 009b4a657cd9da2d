/*
 * Turns issue IDs in plain Markdown text into links to those issues, and registers
 * IssueLinkNodeRendererFactory with the renderer. Text nodes are scanned through the
 * RegexpLinkPostProcessor flow only for a logged-in user with READ_ISSUE.
 */
package jetbrains.youtrack.markup.extensions

import java.util.regex.Pattern

import jetbrains.charisma.persistent.loggedInUserOrNull
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.XdIssue

import unnamed.markdownProcessingContext

import org.commonmark.node.Text
import org.commonmark.parser.Parser
import org.commonmark.renderer.html.HtmlRenderer

class IssueLinkExtension : Parser.ParserExtension, HtmlRenderer.HtmlRendererExtension {
    override fun extend(parserBuilder: Parser.Builder) {
        parserBuilder.postProcessor(IssueLinkPostProcessor())
    }

    override fun extend(rendererBuilder: HtmlRenderer.Builder) {
        rendererBuilder.nodeRendererFactory(IssueLinkNodeRendererFactory)
    }

    class IssueLinkPostProcessor : RegexpLinkPostProcessor() {
        companion object {
            /**
             * Matches letters, digits or underscores, then a hyphen and digits; the position check
             * drops matches that run straight into a word, so ABC-12x is rejected.
             */
            private val patternExtractor = object : RegexpExtractor(Pattern.compile("([a-zA-Z0-9_]+)[-][0-9]+")) {
                override fun isApplicableMatchPosition(start: Int, end: Int, inputText: String): Boolean {
                    val nextChar = symbolAtPosition(end, inputText)
                    if (nextChar != null) {
                        if (nextChar.isLetterOrDigit()) {
                            return false
                        }
                        // A trailing dot counts as punctuation only when no letter or digit
                        // follows it: ABC-12. is kept, while ABC-12.5 is dropped.
                        if (nextChar == '.') {
                            val nextNextChar = symbolAtPosition(end + 1, inputText)
                            return (nextNextChar == null || !nextNextChar.isLetterOrDigit())
                        }
                    }
                    return true
                }

                private fun symbolAtPosition(symbolPosition: Int, text: String): Char? =
                        if (symbolPosition >= text.length) null else text[symbolPosition]
            }
        }

        override val shouldProcess: Boolean
            get() {
                // Without a logged-in user or READ_ISSUE permission, visit leaves every Text node
                // untouched.
                val loggedInUser = loggedInUserOrNull
                return if (loggedInUser != null) {
                    loggedInUser.hasPermission(Permission.READ_ISSUE)
                } else {
                    false
                }
            }

        override val extractor: RegexpExtractor = patternExtractor

        override fun replacementOf(result: RegexpExtractionResult): ReplacementResult {
            val issueId = result.extracted
            val issue = XdIssue.findById(result.extracted)
            // A match becomes a link only if the issue exists and passes the READ check; the link
            // text and title keep the ID as written.
            if (issue != null && issue.isAccessible(Operation.READ)) {
                val link = IssueLink(issue).apply {
                    destination = issue.getUrl(!markdownProcessingContext.absoluteUrls)
                    title = issueId
                    appendChild(Text(issueId))
                }
                return ReplacementResult(result.end, link)
            }
            // Otherwise only the first character is consumed, and linkify emits the rest as plain
            // text: for ABC-12 at offset 0 this returns index 1 with Text("A").
            return ReplacementResult(result.start + 1, Text(issueId.substring(0, 1)))
        }
    }
}
