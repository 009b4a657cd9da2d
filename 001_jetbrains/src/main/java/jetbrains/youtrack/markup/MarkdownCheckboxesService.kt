/*
 * Flips one rendered Markdown checkbox in raw text by trial substitution. Raw pattern matches are
 * replaced one at a time, and each result is parsed again with the shared Markdown processor. The
 * first edit that shows the rendered checkbox at that position in the new state is kept.
 */
package jetbrains.youtrack.markup

import java.util.LinkedList

import jetbrains.youtrack.markup.extensions.CheckboxNode
import jetbrains.youtrack.markup.extensions.checkBoxPatternExtractor

import org.commonmark.node.AbstractVisitor
import org.commonmark.node.Text
import org.commonmark.node.Node
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service
class MarkdownCheckboxesService {

    @Autowired
    lateinit var markdownProvider: MarkdownProvider

    fun updateCheckbox(newState: Boolean, position: Int, text: String): String {
        val result = checkBoxPatternExtractor.extract(text)
        // Only a rendered checkbox that is now in the opposite state can be flipped; otherwise the
        // text is returned unchanged.
        val oldCheckbox = findCheckbox(text, position, !newState)
        if (oldCheckbox != null) {
            val replacement = if (newState) "[x]" else "[ ]"
            // try each raw match from the position on until the rendered checkbox at that position flips
            (position until result.size).forEach {
                val newText = text.replaceRange(result[it].start, result[it].end, replacement).toString()
                val checkbox = findCheckbox(newText, position, newState)
                if (checkbox != null) {
                    return newText
                }
            }
        }

        return text
    }

    private fun findCheckbox(text: String, position: Int, state: Boolean): CheckboxNode? {
        return extractCheckboxes(markdownProvider.processor.parse(text)).find { it.position == position && it.checked == state && it.shouldRenderAsCheckbox }
    }

    private fun extractCheckboxes(node: Node): LinkedList<CheckboxNode> {
        val checkboxes = LinkedList<CheckboxNode>()
        // Collects CheckboxNode text nodes in visit order and descends into the children of every
        // text node.
        node.accept(object : AbstractVisitor() {
            override fun visit(text: Text) {
                if (text is CheckboxNode) {
                    checkboxes.add(text)
                }
                visitChildren(text)
            }
        })
        return checkboxes
    }
}
