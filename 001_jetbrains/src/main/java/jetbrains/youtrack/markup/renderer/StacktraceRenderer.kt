package jetbrains.youtrack.markup.renderer

import jetbrains.youtrack.markup.extensions.ExceptionFilePathExtension
import jetbrains.youtrack.markup.extensions.ExceptionLinePrefixExtension
import jetbrains.youtrack.markup.extensions.StacktraceNode
import org.commonmark.node.Node
import org.commonmark.node.Paragraph
import org.commonmark.parser.Parser
import org.commonmark.renderer.NodeRenderer
import org.commonmark.renderer.html.HtmlNodeRendererContext
import org.commonmark.renderer.html.HtmlRenderer
import org.commonmark.renderer.html.HtmlWriter
import unnamed.markdownProcessingContext

/**
 * A "stacktrace" code block as a block that toggles between its first line and the whole trace,
 * the same markup the wiki renders for stack traces: collapsed unless the render expands stack
 * traces, with no click handler when scripts are off. In the trace each frame's source position is
 * a link, and each line's leading word ("at") is marked.
 */
class StacktraceRenderer(private val context: HtmlNodeRendererContext) : NodeRenderer {
    private val html: HtmlWriter = context.writer

    override fun getNodeTypes(): Set<Class<out Node>> = setOf(StacktraceNode::class.java)

    override fun render(node: Node) {
        val stacktrace = node as StacktraceNode
        val expanded = markdownProcessingContext.expandStacktraces
        val toggle = if (markdownProcessingContext.noJs) emptyMap() else mapOf("onclick" to "WikiUtil.wikiCollapse(this)")

        html.line()
        html.tag("div", if (expanded) emptyMap() else mapOf("class" to "wiki-exception-wrapper"))
        html.tag("span", mapOf("class" to (if (expanded) "wiki-plus wiki-minus" else "wiki-plus")) + toggle)
        html.tag("/span")
        html.tag("pre", mapOf("class" to (if (expanded) "wiki-exception-title wiki-hidden" else "wiki-exception-title")))
        html.text(stacktrace.title.trim())
        html.tag("/pre")
        html.tag("span", mapOf("class" to (if (expanded) "wiki-hellip wiki-hidden" else "wiki-hellip")))
        html.raw("&hellip;")
        html.tag("/span")
        html.tag("pre", mapOf("class" to (if (expanded) "wiki-exception" else "wiki-exception wiki-hidden")))
        stacktrace.stacktrace.lines().forEachIndexed { index, line ->
            if (index > 0) html.raw("\n")
            renderLine(line)
        }
        html.tag("/pre")
        html.tag("/div")
        html.line()
    }

    /**
     * The indent is kept as is; the rest of the line is parsed on its own, so that an indented
     * frame is not taken for a code block.
     */
    private fun renderLine(line: String) {
        val content = line.trimStart()
        html.text(line.substring(0, line.length - content.length))
        val block = lineParser.parse(content).firstChild
        if (block !is Paragraph) {
            html.text(content)
            return
        }
        var inline = block.firstChild
        while (inline != null) {
            html.raw(lineRenderer.render(inline))
            inline = inline.next
        }
    }

    companion object {
        private val extensions = listOf(ExceptionFilePathExtension(), ExceptionLinePrefixExtension())
        private val lineParser: Parser = Parser.builder().extensions(extensions).build()
        private val lineRenderer: HtmlRenderer = HtmlRenderer.builder().extensions(extensions).escapeHtml(true).build()
    }
}
