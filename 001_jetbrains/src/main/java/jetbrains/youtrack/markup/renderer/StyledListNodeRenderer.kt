/*
 * Renders ordered, bullet and checkbox lists as HTML ol and ul elements with CSS classes. For
 * bullet and checkbox lists getAttrs walks up through ListItem ancestors to find the nesting depth
 * N and sets the class wiki-listN. Checkbox lists get markdown-checkbox-list instead, and ordered
 * lists always get wiki-list0. When markdownProcessingContext.noCss is set, these classes are left
 * out. Child nodes go back through the context, so each one uses its own registered renderer.
 */
package jetbrains.youtrack.markup.renderer

import jetbrains.youtrack.markup.extensions.CheckboxListNode
import org.commonmark.node.AbstractVisitor
import org.commonmark.node.Block
import org.commonmark.node.BulletList
import org.commonmark.node.ListBlock
import org.commonmark.node.ListItem
import org.commonmark.node.Node
import org.commonmark.node.OrderedList
import org.commonmark.node.Paragraph
import org.commonmark.renderer.NodeRenderer
import org.commonmark.renderer.html.HtmlNodeRendererContext
import org.commonmark.renderer.html.HtmlWriter
import unnamed.markdownProcessingContext

class StyledListNodeRenderer(val context: HtmlNodeRendererContext) : AbstractVisitor(), NodeRenderer {

    private val html: HtmlWriter = context.writer
    /**
     * Compared by exact class in getAttrs, so subclasses of ListItem are not counted.
     */
    private val listItemClass = ListItem::class.java
    /**
     * Ancestor types the depth walk passes through without counting. Any other ancestor ends the
     * walk.
     */
    private val listClasses = HashSet<Class<*>>(
        setOf(
            BulletList::class.java,
            OrderedList::class.java,
            Paragraph::class.java
        )
    )


    override fun getNodeTypes(): Set<Class<out ListBlock>> {
        return setOf(OrderedList::class.java,
            BulletList::class.java,
            jetbrains.youtrack.markup.extensions.CheckboxListNode::class.java)
    }

    override fun render(node: Node) {
        // The commonmark Visitor interface has no method for this type, so the overload is called
        // directly instead of going through accept.
        if (node is CheckboxListNode) {
            visit(node)
        } else {
            node.accept(this)
        }
    }

    override fun visit(orderedList: OrderedList) {
        val start = orderedList.startNumber
        // Example: start 3 with CSS on gives start="3" and class="wiki-list0", and start 1 gives
        // only the class. With noCss, start 1 gives an empty map.
        val attrs = if (start != 1) {
            if (markdownProcessingContext.noCss) {
                mapOf("start" to start.toString())
            } else {
                mapOf("start" to start.toString(), getListClassAttr())
            }
        } else {
            if (markdownProcessingContext.noCss) {
                mapOf()
            } else {
                mapOf(getListClassAttr())
            }
        }
        renderListBlock(orderedList, "ol", getAttrs(orderedList, "ol", attrs))
    }

    override fun visit(bulletList: BulletList) {
        if (markdownProcessingContext.noCss) {
            renderListBlock(bulletList, "ul")
        } else {
            renderListBlock(bulletList, "ul", getAttrs(bulletList, "ul"))
        }
    }

    fun visit(checkboxList: CheckboxListNode) {
        if (markdownProcessingContext.noCss) {
            renderListBlock(checkboxList, "ul")
        } else {
            renderListBlock(checkboxList, "ul", getAttrs(checkboxList, "ul", mapOf("class" to "markdown-checkbox-list")))
        }

    }

    /**
     * Overridden so nested nodes are dispatched through the context rather than visited by this
     * class.
     */
    override fun visitChildren(parent: Node) {
        var node = parent.firstChild
        while (node != null) {
            val next = node.next
            context.render(node)
            node = next
        }
    }


    /**
     * Puts the opening tag, the children and the closing tag on separate lines.
     */
    private fun renderListBlock(listBlock: ListBlock, tagName: String, attributes: Map<String, String>? = null) {
        html.line()
        html.tag(tagName, attributes)
        html.line()
        visitChildren(listBlock)
        html.line()
        html.tag("/$tagName")
        html.line()
    }

    /**
     * Example: a BulletList whose parents are ListItem, BulletList, ListItem, OrderedList and
     * Document counts two ListItems and stops at Document, which gives wiki-list2. A top-level
     * list gives wiki-list0.
     */
    private fun getAttrs(node: Node, tagName: String): Map<String, String> {
        var parent = node.parent
        var depth = 0
        while (parent != null) {
            val clazz = parent.javaClass
            when {
                this.listItemClass === clazz -> depth++
                this.listClasses.contains(clazz) -> Unit
                else -> break
            }
            parent = parent.parent
        }
        return getAttrs(node, tagName, mapOf(getListClassAttr(depth)))
    }

    private fun getAttrs(node: Node, tagName: String, defaultAttributes: Map<String, String>): Map<String, String> {
        return context.extendAttributes(node, tagName, defaultAttributes)
    }

    /**
     * Depth defaults to 0, which gives wiki-list0.
     */
    private fun getListClassAttr(listDepth: Number = 0): Pair<String, String> {
        return "class" to "wiki-list$listDepth"
    }

}
