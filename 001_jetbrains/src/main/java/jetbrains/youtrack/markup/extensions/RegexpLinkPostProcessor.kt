/*
 * Base for post-processors that visit the whole tree and replace regex matches inside Text nodes
 * with nodes chosen by a subclass.
 */
package jetbrains.youtrack.markup.extensions

import org.commonmark.node.Node
import org.commonmark.node.Text

abstract class RegexpLinkPostProcessor : AbstractPostProcessor() {
    open val shouldProcess: Boolean get() = true

    override fun process(node: Node): Node {
        node.accept(this)
        return node
    }

    override fun visit(text: Text) {
        if (shouldProcess) { linkify(text) }
    }

    abstract fun replacementOf(result: RegexpExtractionResult) : ReplacementResult

    abstract val extractor : RegexpExtractor

    private fun linkify(text: Text) {
        val literal = text.literal
        var lastNode: Node = text
        var last = 0
        val extractionResult = extractor.extract(literal)
        for (extraction in extractionResult) {
            // Plain text from the last consumed index up to the match is emitted only when the
            // match does not start exactly there.
            if (extraction.end != last && extraction.start != last) {
                lastNode = Text(literal.substring(last, extraction.start)).insertNode(lastNode)
            }

            // The subclass decides how far its replacement consumes, so scanning resumes from that
            // index rather than from the match end.
            val (lastProcessedIndex, resultNode) = replacementOf(extraction)
            last = lastProcessedIndex
            lastNode = resultNode.insertNode(lastNode)
        }

        // last text node
        if (last != literal.length) {
            val lastText = Text(literal.substring(last))
            lastText.insertNode(lastNode)
        }

        // The original node is removed last, because the new nodes were chained after it.
        text.unlink()
    }
}
