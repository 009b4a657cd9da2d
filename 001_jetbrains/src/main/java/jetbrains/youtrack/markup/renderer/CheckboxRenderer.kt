/*
 * Renders a CheckboxNode in one of two ways: as a label wrapping a checkbox input and its label
 * text, or as plain escaped text made of the node's literal followed by its label text when
 * shouldRenderAsCheckbox is false. Other node types produce no output.
 */
package jetbrains.youtrack.markup.renderer

import jetbrains.youtrack.markup.extensions.CheckboxNode
import org.commonmark.node.AbstractVisitor
import org.commonmark.node.Node
import org.commonmark.renderer.NodeRenderer
import org.commonmark.renderer.html.HtmlNodeRendererContext
import org.commonmark.renderer.html.HtmlWriter

class CheckboxRenderer(context: HtmlNodeRendererContext) : AbstractVisitor(), NodeRenderer {
    private val html: HtmlWriter = context.writer

    override fun getNodeTypes() = setOf(CheckboxNode::class.java)

    override fun render(node: Node) {
        if (node is CheckboxNode) {
            if (node.shouldRenderAsCheckbox) {
                html.raw("<label>")
                // data-position holds node.position as a string.
                val params = arrayListOf("type" to "checkbox", "data-position" to "${node.position}")
                if (node.checked) {
                    // toMap keeps only the last value for each key, so the repeated type pair
                    // still yields a single type attribute, while checked gets an empty value.
                    params.addAll(listOf("checked" to "", "type" to "checkbox"))
                }
                html.tag("input", params.toMap())
                html.text(node.labelText)
                html.raw("</label>")
            } else {
                html.text(node.literal + node.labelText)
            }
        }
    }
}
