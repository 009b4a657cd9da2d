/*
 * Writes each ExceptionLinePrefix node as a span with the wiki-exception-line-start class around
 * its text, which HtmlWriter.text escapes.
 */
package jetbrains.youtrack.markup.renderer

import jetbrains.youtrack.markup.extensions.ExceptionLinePrefix
import org.commonmark.node.AbstractVisitor
import org.commonmark.node.Node
import org.commonmark.renderer.NodeRenderer
import org.commonmark.renderer.html.HtmlNodeRendererContext

class ExceptionLinePrefixRenderer(private val context: HtmlNodeRendererContext) : AbstractVisitor(), NodeRenderer {

    override fun getNodeTypes(): Set<Class<ExceptionLinePrefix>> {
        return setOf(ExceptionLinePrefix::class.java)
    }

    override fun render(node: Node) {
        // Any other node type writes nothing.
        if (node !is ExceptionLinePrefix) {
            return
        }
        val html = context.writer
        html.tag("span", LINE_PREFIX_ATTRIBUTES)
        html.text(node.text)
        html.tag("/span")
    }

    companion object {
        /**
         * Shared by every instance and never changed after creation.
         */
        private val LINE_PREFIX_ATTRIBUTES = mapOf("class" to "wiki-exception-line-start")
    }
}
