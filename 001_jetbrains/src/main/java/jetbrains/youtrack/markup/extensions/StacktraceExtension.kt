/*
 * Replaces fenced code blocks whose info string is exactly stacktrace with StacktraceNode blocks
 * holding the same text, and registers StacktraceRenderer to draw them. A fresh visitor walks the
 * parsed tree each time the post-processor runs.
 */
package jetbrains.youtrack.markup.extensions

import jetbrains.youtrack.markup.renderer.StacktraceRenderer

import org.commonmark.node.AbstractVisitor
import org.commonmark.node.FencedCodeBlock
import org.commonmark.node.Node
import org.commonmark.parser.Parser
import org.commonmark.parser.PostProcessor
import org.commonmark.renderer.html.HtmlNodeRendererFactory
import org.commonmark.renderer.html.HtmlRenderer

class StacktraceExtension : Parser.ParserExtension, HtmlRenderer.HtmlRendererExtension {
    override fun extend(parserBuilder: Parser.Builder) {
        parserBuilder.postProcessor(object : PostProcessor {
            override fun process(node: Node): Node {
                node.accept(StacktraceNodeVisitor())
                return node
            }
        })
    }

    override fun extend(rendererBuilder: HtmlRenderer.Builder) {
        rendererBuilder.nodeRendererFactory(HtmlNodeRendererFactory { StacktraceRenderer(it) })
    }

    inner class StacktraceNodeVisitor : AbstractVisitor() {
        override fun visit(fencedCodeBlock: FencedCodeBlock) {
            if ("stacktrace" == fencedCodeBlock.info) {
                val literal = fencedCodeBlock.literal
                // Inserting the new node before unlinking keeps it at the block's place in the
                // tree; blocks with other info strings, such as java, are left alone.
                fencedCodeBlock.insertAfter(StacktraceNode(literal))
                fencedCodeBlock.unlink()
            }
        }
    }
}
