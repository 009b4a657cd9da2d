/*
 * For plain-text output, replaces UserLink and IssueLink nodes with their title alone, dropping
 * the link markup. Both are matched through their shared EntityLink type.
 */
package jetbrains.youtrack.markup.renderer

import jetbrains.youtrack.markup.extensions.EntityLink
import jetbrains.youtrack.markup.extensions.IssueLink
import jetbrains.youtrack.markup.extensions.UserLink
import org.commonmark.node.Node
import org.commonmark.renderer.NodeRenderer
import org.commonmark.renderer.text.TextContentNodeRendererContext

class EntityLinkRemoveMarkupNodeRenderer(val context: TextContentNodeRendererContext) : NodeRenderer {
    private val textWriter = context.writer

    override fun getNodeTypes() = setOf(UserLink::class.java, IssueLink::class.java)

    override fun render(node: Node) {
        // Only the title is written; the node's children are never rendered here.
        if (node is EntityLink) textWriter.write(node.title)
    }

}
