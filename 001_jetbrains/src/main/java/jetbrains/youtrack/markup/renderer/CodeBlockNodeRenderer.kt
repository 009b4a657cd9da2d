/*
 * Renders fenced and indented code blocks as pre and code elements, each with a line break before
 * and after. The noCss and noJs flags in markdownProcessingContext decide which classes and
 * whether a script is added. Blocks longer than the highlighter limit get only the wikicode class.
 * When both CSS and JS are allowed, an inline prettyPrint() script follows each block.
 */
package jetbrains.youtrack.markup.renderer

import org.commonmark.node.Block
import org.commonmark.node.FencedCodeBlock
import org.commonmark.node.IndentedCodeBlock
import org.commonmark.node.Node
import org.commonmark.renderer.NodeRenderer
import org.commonmark.renderer.html.HtmlNodeRendererContext
import org.commonmark.renderer.html.HtmlWriter
import unnamed.markdownProcessingContext

class CodeBlockNodeRenderer(private val context: HtmlNodeRendererContext) : NodeRenderer {
    /**
     * The limit is 102400 characters, measured by String.length, so a 150000-character block is
     * rendered with class "wikicode" and no prettyprint.
     */
    private val codeHighlighterLimit = 100 * 1024
    private val html: HtmlWriter = context.writer

    override fun getNodeTypes(): Set<Class<out Block>>
            = setOf(FencedCodeBlock::class.java, IndentedCodeBlock::class.java)

    override fun render(node: Node) {
        html.line()
        renderCodeBlock(node)
        html.line()
    }

    private fun renderCodeBlock(node: Node) {
        val literal: String = when (node) {
            is IndentedCodeBlock -> node.literal
            is FencedCodeBlock -> node.literal
            else -> throw IllegalStateException("Don't know how to handle node type: " + node.javaClass)
        }

        val code = literal
        // With noCss the pre gets no class and skips extendAttributes, but the code element below
        // still goes through it.
        if (markdownProcessingContext.noCss) {
            html.tag("pre")
        } else {
            val css = if (code.length > codeHighlighterLimit) "wikicode" else "wikicode prettyprint"
            html.tag("pre", context.extendAttributes(node, "pre", mapOf("class" to css)))
        }

        html.tag("code", context.extendAttributes(node, "code", getLanguageAttributeMap(node)))
        // Besides the normal HTML escaping in html.text, the ESC control character is replaced
        // with a visible square.
        html.text(escapeForXml(code))
        html.tag("/code")
        html.tag("/pre")

        if (!markdownProcessingContext.noJs && !markdownProcessingContext.noCss) {
            html.tag("script")
            html.text("prettyPrint();")
            html.tag("/script")
        }
    }

    private fun getLanguageAttributeMap(node: Node): Map<String, String> {
        // Only fenced blocks carry an info string. For "kotlin title=x" the class becomes
        // "language-kotlin"; indented blocks, or an empty info string, get no class.
        val lang = if (node is FencedCodeBlock) node.info else null
        if (lang.isNullOrEmpty()) {
            return emptyMap()
        }
        return mapOf("class" to "language-${lang!!.split(" ")[0]}")
    }

    private fun escapeForXml(s: String): String =
        s.replace("\u001b", "\u25A1") // block esc
}
