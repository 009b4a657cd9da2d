/*
 * Renders GFM tables as plain text for the text-content renderer. Cells in a row are separated by
 * whitespace. Rows are separated by line breaks, or by whitespace when stripNewlines is on.
 * Example: a table with header a|b and one row 1|2 becomes "a b", a line break, then "1 2". Cell
 * content goes back through the context, so inline nodes use their usual renderers.
 */
package jetbrains.youtrack.markup.renderer

import org.commonmark.ext.gfm.tables.TableBlock
import org.commonmark.ext.gfm.tables.TableBody
import org.commonmark.ext.gfm.tables.TableCell
import org.commonmark.ext.gfm.tables.TableHead
import org.commonmark.ext.gfm.tables.TableRow
import org.commonmark.node.Node
import org.commonmark.renderer.NodeRenderer
import org.commonmark.renderer.text.TextContentNodeRendererContext
import org.commonmark.renderer.text.TextContentWriter

class TableRemoveMarkupNodeRenderer(val context: TextContentNodeRendererContext) : NodeRenderer {

    private val textWriter: TextContentWriter = context.writer

    override fun getNodeTypes(): Set<Class<out Node>> {
        return hashSetOf(
            TableBlock::class.java,
            TableCell::class.java,
            TableBody::class.java,
            TableRow::class.java,
            TableHead::class.java
        )
    }

    override fun render(node: Node) {
        // Any other node type writes nothing.
        when (node) {
            is TableBlock -> renderBlock(node)
            is TableHead -> renderHead(node)
            is TableBody -> renderBody(node)
            is TableRow -> renderRow(node)
            is TableCell -> renderCell(node)
        }
    }

    private fun renderBlock(tableBlock: TableBlock) {
        renderChildren(tableBlock)
    }

    private fun renderHead(tableHead: TableHead) {
        // Keeps the header from running into text written just before the table.
        textWriter.whitespace()
        renderChildrenSeparated(tableHead) {
            textWriter.whitespace()
        }
        // The break after the head is written even when no body follows.
        if (context.stripNewlines()) {
            textWriter.whitespace()
        } else {
            textWriter.line()
        }
    }

    private fun renderBody(tableBody: TableBody) {
        if (context.stripNewlines()) {
            renderChildrenSeparated(tableBody) {
                textWriter.whitespace()
            }
        } else {
            renderChildrenSeparated(tableBody) {
                textWriter.line()
            }
        }
    }

    private fun renderRow(tableRow: TableRow) {
        renderChildrenSeparated(tableRow) {
            textWriter.whitespace()
        }
    }

    private fun renderCell(tableCell: TableCell) {
        renderChildren(tableCell)
    }

    private fun renderChildren(parent: Node) {
        var node = parent.firstChild
        // Next is read before rendering, so the walk still goes on if rendering moves or detaches
        // the child.
        while (node != null) {
            val next = node.next
            context.render(node)
            node = next
        }
    }

    /**
     * The separator runs before every child except the first, so no separator comes before the
     * first child or after the last one.
     */
    private fun renderChildrenSeparated(parent: Node, separator: () -> Unit) {
        var node = parent.firstChild
        var first = true
        while (node != null) {
            val next = node.next
            if (first) {
                first = false
            } else {
                separator()
            }
            context.render(node)
            node = next
        }
    }

}
