package jetbrains.youtrack.markup.renderer

import org.commonmark.node.Code
import org.commonmark.node.Node
import org.commonmark.renderer.NodeRenderer
import org.commonmark.renderer.html.HtmlNodeRendererContext
import org.commonmark.renderer.html.HtmlWriter

/**
 * Inline code ("`x`") as a code element with its text escaped like code blocks: HTML characters
 * escaped, ESC characters shown as a visible square.
 */
class InlineCodeNodeRenderer(private val context: HtmlNodeRendererContext) : NodeRenderer {
    private val html: HtmlWriter = context.writer

    override fun getNodeTypes(): Set<Class<out Node>> = setOf(Code::class.java)

    override fun render(node: Node) {
        html.tag("code", context.extendAttributes(node, "code", emptyMap()))
        html.text(escapeControlChars((node as Code).literal))
        html.tag("/code")
    }
}
