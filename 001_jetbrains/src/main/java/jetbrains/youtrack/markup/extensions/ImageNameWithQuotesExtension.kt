/*
 * Repairs images whose file name contains quoted text that the parser split off as a title. It
 * checks the current issue's attachments, read from markdownProcessingContext. The nested
 * post-processor has the same simple name as the outer class, and the constructor call in extend
 * resolves to that nested class.
 */
package jetbrains.youtrack.markup.extensions

import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.isNotEmpty
import org.commonmark.node.Image
import org.commonmark.node.Node
import org.commonmark.parser.Parser
import unnamed.markdownProcessingContext

open class ImageNameWithQuotesExtension : Parser.ParserExtension {

    override fun extend(parserBuilder: Parser.Builder) {
        parserBuilder.postProcessor(ImageNameWithQuotesExtension())
    }

    class ImageNameWithQuotesExtension : AbstractPostProcessor() {
        /**
         * The issue is re-read from the context on each access rather than stored.
         */
        val issue: XdIssue? get() = markdownProcessingContext.issue

        override fun process(node: Node): Node {
            node.apply {
                accept(this@ImageNameWithQuotesExtension)
            }
            return node
        }

        override fun visit(image: Image) {
            if (issue?.attachments.isNotEmpty()) {
                if (!image.title.isNullOrBlank()) {
                    tryToFindMatchedAttachment(image)
                }
            }
        }

        // a quoted part of an image name is parsed as its title; put it back if only the full name is attached
        private fun tryToFindMatchedAttachment(image: Image) {
            // For example, ![](a "b") parses as destination a and title b. If no attachment is
            // named a but one is named a "b", the destination is rebuilt as a "b" and the title is
            // cleared.
            if (issue!!.attachments.filter { eq(it.name, image.destination) }.isEmpty()) {
                if (issue!!.attachments.filter { eq(it.name, "${image.destination} \"${image.title}\"") }.isNotEmpty()) {
                    image.destination += " \"${image.title}\""
                    image.title = ""
                }
            }
        }
    }
}
