/*
 * Renders headings for plain-text output: the heading's children are written without any heading
 * markup, and a separator follows only when another node comes after the heading.
 */
package jetbrains.youtrack.markup.renderer

import org.commonmark.node.Heading
import org.commonmark.node.Node
import org.commonmark.renderer.text.CoreTextContentNodeRenderer
import org.commonmark.renderer.text.TextContentNodeRendererContext
import org.commonmark.renderer.text.TextContentWriter

class HeadingRemoveMarkupNodeRenderer(context: TextContentNodeRendererContext) : CoreTextContentNodeRenderer(context) {

    val textWriter: TextContentWriter = context.writer

    override fun getNodeTypes(): Set<Class<out Node>> {
        return hashSetOf(Heading::class.java)
    }

    override fun render(node: Node) {
        node.accept(this)
    }

    override fun visit(heading: Heading) {
        visitChildren(heading)
        // The last node gets no separator, so the output has no trailing break. With stripNewlines
        // a space replaces the line break, which keeps the output on one line.
        if (heading.next != null) {
            if (context.stripNewlines()) {
                textWriter.whitespace()
            } else {
                textWriter.line()
            }
        }
    }
}
