/*
 * Renders user and issue link nodes as HTML anchors for the commonmark HTML renderer. Anchor
 * attributes start from the node's attributesMap and pass through the context, so attribute
 * providers can change them. Child nodes are rendered back through the context.
 */
package jetbrains.youtrack.markup.renderer

import jetbrains.youtrack.markup.extensions.EntityLink
import jetbrains.youtrack.markup.extensions.IssueLink
import jetbrains.youtrack.markup.extensions.ParametrizedEntityLink
import jetbrains.youtrack.markup.extensions.UserLink
import kotlinx.dnq.XdEntity
import org.commonmark.node.AbstractVisitor
import org.commonmark.node.Link
import org.commonmark.node.Node
import org.commonmark.renderer.NodeRenderer
import org.commonmark.renderer.html.HtmlNodeRendererContext
import org.commonmark.renderer.html.HtmlWriter

class EntityLinkRenderer(private val context: HtmlNodeRendererContext) : AbstractVisitor(), NodeRenderer {

    private val html: HtmlWriter = context.writer

    override fun getNodeTypes(): Set<Class<out ParametrizedEntityLink<XdEntity>>> {
        return setOf(
            UserLink::class.java,
            IssueLink::class.java
        )
    }

    override fun render(node: Node) {
        // Inside a Markdown Link only the children are written, so no anchor is nested in another
        // anchor.
        if (node.parent is Link) {
            renderChildren(node)
        } else {
            // The cast throws ClassCastException for any node that is not an EntityLink.
            html.tag("a", context.extendAttributes(node, "a", (node as EntityLink).attributesMap))
            renderChildren(node)
            html.tag("/a")
        }
    }

    private fun renderChildren(parent: Node) {
        var node = parent.firstChild
        while (node != null) {
            // Next is read before rendering, so the walk still goes on if rendering moves or
            // detaches the child.
            val next = node.next
            context.render(node)
            node = next
        }
    }

}
