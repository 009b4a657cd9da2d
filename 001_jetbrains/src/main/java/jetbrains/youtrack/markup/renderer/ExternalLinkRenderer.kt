package jetbrains.youtrack.markup.renderer

import org.commonmark.node.Link
import org.commonmark.node.Node
import org.commonmark.renderer.NodeRenderer
import org.commonmark.renderer.html.HtmlNodeRendererContext
import org.commonmark.renderer.html.HtmlWriter

/**
 * Markdown links ("[text](url)" and autolinks). A link to another site (a URL with a scheme, or
 * starting with "//") opens in a new window and gives the target no access to this page; links
 * within the application stay as they are.
 */
class ExternalLinkRenderer(private val context: HtmlNodeRendererContext) : NodeRenderer {
    private val html: HtmlWriter = context.writer

    override fun getNodeTypes(): Set<Class<out Node>> = setOf(Link::class.java)

    override fun render(node: Node) {
        val link = node as Link
        val attrs = LinkedHashMap<String, String>()
        val destination = link.destination ?: ""
        attrs["href"] = context.encodeUrl(destination)
        link.title?.let { attrs["title"] = it }
        if (isExternal(destination)) {
            attrs["target"] = "_blank"
            attrs["rel"] = "noopener noreferrer"
        }
        html.tag("a", context.extendAttributes(node, "a", attrs))
        var child = node.firstChild
        while (child != null) {
            // read first: rendering may relink the child
            val next = child.next
            context.render(child)
            child = next
        }
        html.tag("/a")
    }

    private fun isExternal(destination: String): Boolean =
            destination.startsWith("//") || SCHEME.containsMatchIn(destination)

    companion object {
        private val SCHEME = Regex("^[a-zA-Z][a-zA-Z0-9+.-]*:")
    }
}
