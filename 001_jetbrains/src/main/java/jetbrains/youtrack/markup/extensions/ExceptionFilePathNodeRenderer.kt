package jetbrains.youtrack.markup.extensions

import org.commonmark.node.Node
import org.commonmark.renderer.NodeRenderer
import org.commonmark.renderer.html.HtmlNodeRendererContext
import org.commonmark.renderer.html.HtmlWriter

/**
 * Writes a stack trace frame back as it was typed, with its source position turned into a link:
 * "com.example.Foo.bar(" + link "Foo.kt:42" + ")". The link carries the file path and line number
 * for the code navigation.
 */
class ExceptionFilePathNodeRenderer(private val context: HtmlNodeRendererContext) : NodeRenderer {
    private val html: HtmlWriter = context.writer

    override fun getNodeTypes(): Set<Class<out Node>> = setOf(ExceptionFilePath::class.java)

    override fun render(node: Node) {
        val filePath = node as ExceptionFilePath
        html.text(filePath.fullPrefix)
        html.text("(")
        html.tag("a", context.extendAttributes(node, "a", filePath.linkAttributes))
        html.text(filePath.linkText)
        html.tag("/a")
        html.text(")")
    }
}
