/*
 * Splits a short leading word off the start of text nodes into an ExceptionLinePrefix node.
 * Registering this one extension on both the parser and the HTML renderer builders adds the
 * post-processor that creates the node and the renderer factory for ExceptionLinePrefixRenderer.
 */
package jetbrains.youtrack.markup.extensions

import jetbrains.youtrack.markup.renderer.ExceptionLinePrefixRenderer
import org.commonmark.node.Node
import org.commonmark.node.Text
import org.commonmark.parser.Parser
import org.commonmark.renderer.html.HtmlRenderer
import java.util.regex.Pattern

class ExceptionLinePrefixExtension : Parser.ParserExtension, HtmlRenderer.HtmlRendererExtension {
    override fun extend(parserBuilder: Parser.Builder) {
        parserBuilder.postProcessor(ExceptionLinePostProcessor())
    }

    override fun extend(rendererBuilder: HtmlRenderer.Builder) {
        rendererBuilder.nodeRendererFactory {
            ExceptionLinePrefixRenderer(it)
        }
    }

    class ExceptionLinePostProcessor : AbstractPostProcessor() {
        override fun process(node: Node): Node {
            node.apply {
                accept(this@ExceptionLinePostProcessor)
            }
            return node
        }

        override fun visit(text: Text) {
            val line = text.literal
            val matcher = pattern.matcher(line)
            var lastInserted: Node = text
            var lastIndex = 0

            while (matcher.find()) {
                // lastIndex is set one before the match end, so the space after the word stays in
                // the rest of the line. For example, "  at foo" captures "at" with end 5, which
                // leaves " foo".
                val result = ReplacementResult(
                    matcher.end(),
                    ExceptionLinePrefix(matcher.group(1))
                ).also { lastIndex = it.lastProcessedIndex - 1 }

                lastInserted = result.resultNode.insertNode(lastInserted)
            }

            // the rest of the line keeps the space that followed the prefix
            Text(line.substring(lastIndex)).insertNode(lastInserted)

            // With no match, the whole literal is inserted as a new Text and the original node is
            // removed, so every visited text node is replaced.
            text.unlink()
        }

        companion object {
            /**
             * The pattern has no MULTILINE flag, so ^ anchors to the start of the literal and find
             * succeeds at most once per text node.
             */
            private val pattern = "^[ ]*([a-zA-Z]{1,5})[ ]".toPattern()
        }
    }
}
