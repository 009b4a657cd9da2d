/*
 * Base for commonmark post-processors that walk the tree as visitors; insertNode splices a node in
 * after another and returns it, so callers can chain insertions left to right.
 */
package jetbrains.youtrack.markup.extensions

import org.commonmark.node.AbstractVisitor
import org.commonmark.node.Node
import org.commonmark.parser.PostProcessor

abstract class AbstractPostProcessor : AbstractVisitor(), PostProcessor {
    internal fun Node.insertNode(insertAfterNode: Node): Node {
        insertAfterNode.insertAfter(this)
        return this
    }

    inner class ReplacementResult(val lastProcessedIndex: Int, val resultNode: Node) {
        operator fun component1() = lastProcessedIndex
        operator fun component2() = resultNode
    }
}
