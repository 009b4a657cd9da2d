/*
 * Removes inline HTML from the output: the renderer claims HtmlInline nodes and writes nothing for
 * them.
 */
package jetbrains.youtrack.markup.renderer

import org.commonmark.node.AbstractVisitor
import org.commonmark.node.HtmlInline
import org.commonmark.node.Node
import org.commonmark.renderer.NodeRenderer

class HtmlRemoveMarkupNodeRenderer : AbstractVisitor(), NodeRenderer {

    override fun getNodeTypes(): Set<Class<out Node>> {
        return hashSetOf(HtmlInline::class.java)
    }

    override fun render(node: Node) {
        node.accept(this)
    }

    /**
     * Writes nothing, so the tag text is dropped rather than escaped.
     */
    override fun visit(htmlInline: HtmlInline) = Unit

}
