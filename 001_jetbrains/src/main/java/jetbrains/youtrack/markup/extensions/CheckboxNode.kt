package jetbrains.youtrack.markup.extensions

import org.commonmark.node.Text

/**
 * checked defaults to literal[1] == checkedLiteral, so "[x]" is checked and "[ ]" is not. The
 * literal needs at least two characters.
 */
class CheckboxNode(literal: String, val position: Int, val checked: Boolean = literal[1] == checkedLiteral, val labelText: String?) : Text(literal) {
    /**
     * In case if checkbox is placed in other block (for example HTML block, code block, quote, etc) it should not be rendered as checkbox.
     * So we are checking that parent is correct checklist structure. It can have next structure:
     * CheckboxListNode -> ListItem -> Paragraph -> CheckboxNode
     * or
     * CheckboxListNode -> ListItem -> CheckboxNode
     */
    val shouldRenderAsCheckbox get() = parent?.parent is CheckboxListNode || parent?.parent?.parent is CheckboxListNode
}
