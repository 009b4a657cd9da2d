/*
 * Adds checklists to commonmark. During parsing, checkbox markers in text become CheckboxNode
 * elements, and bullet lists whose items all start with a checkbox are then replaced by
 * CheckboxListNode. During rendering, CheckboxRenderer draws these nodes. The checkbox processor
 * is registered first, so the list pass finds checkboxes already in place. Positions come from a
 * shared counter in markdownProcessingContext, which must be set before parsing.
 */
package jetbrains.youtrack.markup.extensions

import jetbrains.youtrack.markup.renderer.CheckboxRenderer
import org.commonmark.node.BulletList
import org.commonmark.node.ListItem
import org.commonmark.node.Node
import org.commonmark.node.Text
import org.commonmark.parser.Parser
import org.commonmark.renderer.html.HtmlNodeRendererContext
import org.commonmark.renderer.html.HtmlRenderer

import unnamed.markdownProcessingContext

class ChecklistExtension: Parser.ParserExtension, HtmlRenderer.HtmlRendererExtension {
    override fun extend(parserBuilder: Parser.Builder) {
        parserBuilder.postProcessor(CheckboxPostProcessor())
        parserBuilder.postProcessor(BulletListPostProcessor())
    }

    override fun extend(rendererBuilder: HtmlRenderer.Builder) {
        rendererBuilder.nodeRendererFactory { context: HtmlNodeRendererContext -> CheckboxRenderer(context) }
    }

    class CheckboxPostProcessor: AbstractPostProcessor() {
        override fun process(node: Node): Node {
            node.accept(this)
            return node
        }

        /**
         * Splits a Text node at each marker. For the literal "[x] done" the match spans 0..3, so
         * no leading text is added, and one checked CheckboxNode with value "[x]" and label "
         * done" replaces the original node.
         */
        override fun visit(text: Text) {
            val literal = text.literal
            val extractionResult = checkBoxPatternExtractor.extract(literal)
            if (extractionResult.isNotEmpty()) {
                var lastNode: Node = text
                var last = 0
                extractionResult.forEach {
                    val (value, start, end) = it

                    if (end != last && start != last) {
                        lastNode = Text(literal.substring(last, start)).insertNode(lastNode)
                    }

                    // This throws if the counter was never set; each checkbox takes the current
                    // value and increments it, which numbers checkboxes across the whole parse.
                    val index = markdownProcessingContext.checkboxCounter!!
                    val checkboxNode = CheckboxNode(
                            literal = value,
                            position = index,
                            labelText = literal.substring(end))
                    markdownProcessingContext.checkboxCounter = index + 1
                    last = end
                    lastNode = checkboxNode.insertNode(lastNode)
                }

                text.unlink()
            }
        }
    }

    class BulletListPostProcessor: AbstractPostProcessor() {
        override fun process(node: Node): Node {
            node.accept(this)
            return node
        }

        /**
         * A list converts only if every child has a CheckboxNode as its first child or first
         * grandchild (the paragraph case). Nested lists inside the items are visited first, and a
         * list with no children also qualifies.
         */
        override fun visit(bulletList: BulletList) {
            if (bulletList !is CheckboxListNode) {
                var node = bulletList.firstChild
                var isChecklist = true
                while (node != null) {
                    if (node.firstChild !is CheckboxNode && node.firstChild?.firstChild !is CheckboxNode) {
                        isChecklist = false
                    }

                    if (node is ListItem) {
                        visit(node)
                    }

                    node = node.next
                }

                if (!isChecklist) {
                    return
                }
                val checkboxList = CheckboxListNode(bulletList)
                bulletList.insertBefore(checkboxList)

                node = bulletList.firstChild
                while (node != null) {
                    // next is read before appendChild, because moving the node relinks it.
                    val next = node.next
                    checkboxList.appendChild(node)
                    node = next
                }
                bulletList.unlink()
            }
        }

        override fun visit(listItem: ListItem) {
            val lastChild = listItem.lastChild
            if (lastChild is BulletList) {
                visit(lastChild)
            }
        }
    }
}
