/*
 * Rewrites markdown image syntax that points at one of the current issue's attachments into an
 * Image node, or a VideoNode when the file name looks like a video. The post-processor reads the
 * issue from the shared markdownProcessingContext and builds a regex from the quoted attachment
 * names. Its extractor turns each match into a result holding alt text, file name and optional
 * title, which replacementOf turns into the node, paired with the match end.
 */
package jetbrains.youtrack.markup.extensions

import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.isNotEmpty
import org.commonmark.node.Image
import org.commonmark.node.Node
import org.commonmark.node.Text
import org.commonmark.parser.Parser
import unnamed.markdownProcessingContext
import java.util.regex.Matcher
import java.util.regex.Pattern

open class IssueAttachmentExtension : Parser.ParserExtension {
    override fun extend(parserBuilder: Parser.Builder) {
        parserBuilder.postProcessor(IssueAttachmentsPostProcessor())
    }

    class IssueAttachmentsPostProcessor : RegexpLinkPostProcessor() {
        val issue: XdIssue? get() = markdownProcessingContext.issue

        /**
         * The extractor dereferences issue with !!, so it should only be read once this check is
         * true.
         */
        override val shouldProcess: Boolean
            get() = issue?.attachments.isNotEmpty()

        override val extractor: RegexpExtractor
            get() {
                val attachmentNames = issue!!.attachments
                    .asSequence()
                    .take(ISSUE_MAX_ATTACHMENTS_THRESHOLD)
                    .map { Pattern.quote(it.name) }
                    .toSet()
                // For an attachment a.png, `![logo](a.png "Logo")` matches: group 1 is logo, group
                // 2 is a.png, group 3 is ` "Logo"`. Targets not in the attachment list never
                // match.
                val regexp = "!\\[([^\\n]*?)]\\((${attachmentNames.joinToString("|")})( \"[^!\\n\"]*\")?\\)"
                return IssueAttachmentRegexpExtractor(regexp.toPattern())
            }

        override fun replacementOf(result: RegexpExtractionResult): ReplacementResult {
            val extractionResult = (result as IssueAttachmentExtractionResult)
            val node = when {
                VideoNode.looksLikeVideo(extractionResult.fileName) -> VideoNode(extractionResult.fileName)
                else -> Image(extractionResult.fileName, removeQuotes(extractionResult.title)).also {
                    if (!extractionResult.alt.isNullOrBlank()) {
                        it.appendChild(Text(removeQuotes(extractionResult.alt)))
                    }
                }
            }
            return ReplacementResult(result.end, node)
        }

        private fun removeQuotes(line: String?): String? =
            if (!line.isNullOrBlank()) {
                // For example, ` "Logo"` becomes Logo.
                line.removePrefix(" \"").removeSuffix("\"")
            } else {
                null
            }
    }

    class IssueAttachmentExtractionResult(
        extracted: String, start: Int, end: Int,
        val fileName: String, val alt: String? = null, val title: String? = null
    ) : RegexpExtractionResult(extracted, start, end)

    class IssueAttachmentRegexpExtractor(pattern: Pattern, groupIndex: Int = 0) : RegexpExtractor(pattern, groupIndex) {
        override fun extractFromMatcher(matcher: Matcher): IssueAttachmentExtractionResult {
            val alt = matcher.group(1)
            val fileName = matcher.group(2)
            // Group 3 is null when the link has no title.
            val title = matcher.group(3)
            return IssueAttachmentExtractionResult(
                matcher.group(groupIndex), matcher.start(), matcher.end(), fileName, alt, title
            )
        }
    }

    companion object {
        /**
         * Bounds the alternation size; attachments past the first 100 are not rewritten.
         */
        const val ISSUE_MAX_ATTACHMENTS_THRESHOLD = 100
    }
}
