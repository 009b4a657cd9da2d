package jetbrains.youtrack.markup.renderer

import org.commonmark.node.Node
import org.commonmark.node.Text
import org.commonmark.renderer.NodeRenderer
import org.commonmark.renderer.html.HtmlNodeRendererContext
import org.commonmark.renderer.html.HtmlWriter

/**
 * Plain text, HTML-escaped; ESC control characters are shown as a visible square, as in code
 * blocks, instead of being written raw.
 */
class EscapingTextRenderer(context: HtmlNodeRendererContext) : NodeRenderer {
    private val html: HtmlWriter = context.writer

    override fun getNodeTypes(): Set<Class<out Node>> = setOf(Text::class.java)

    override fun render(node: Node) {
        html.text(escapeControlChars((node as Text).literal))
    }
}

internal fun escapeControlChars(s: String): String = s.replace("\u001b", "\u25A1")
