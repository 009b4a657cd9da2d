/*
 * Finds stack-trace frames such as "com.foo.Bar.baz(Bar.java:12)" in text and turns those with a
 * supported file extension into ExceptionFilePath nodes for ExceptionFilePathNodeRenderer. The
 * post-processor rebuilds each Text node as a chain of plain text and frame nodes inserted after
 * it, then removes the original.
 */
package jetbrains.youtrack.markup.extensions

import java.util.regex.Pattern

import org.commonmark.node.Node
import org.commonmark.node.Text
import org.commonmark.parser.Parser
import org.commonmark.renderer.html.HtmlNodeRendererContext
import org.commonmark.renderer.html.HtmlRenderer

class ExceptionFilePathExtension : Parser.ParserExtension, HtmlRenderer.HtmlRendererExtension {
    override fun extend(parserBuilder: Parser.Builder) {
        parserBuilder.postProcessor(ExceptionFilePathPostProcessor())
    }

    override fun extend(rendererBuilder: HtmlRenderer.Builder) {
        rendererBuilder.nodeRendererFactory { context: HtmlNodeRendererContext -> ExceptionFilePathNodeRenderer(context) }
    }

    class ExceptionFilePathPostProcessor : AbstractPostProcessor() {
        override fun process(node: Node): Node {
            node.accept(this)
            return node
        }

        /**
         * Every Text node is replaced, even one with no matches: the whole literal is then
         * re-inserted as a single Text node, and an empty literal leaves nothing behind.
         */
        override fun visit(text: Text) {
            val literal = text.literal

            val matcher = pattern.matcher(text.literal)

            var lastNode: Node = text
            var last = 0

            while (matcher.find()) {
                if (matcher.end() != last) {
                    lastNode = Text(literal.substring(last, matcher.start())).insertNode(lastNode)
                }
                val extension = matcher.group(5).toLowerCase()
                // A frame whose extension is not in supportedExtensions stays in the text as one
                // plain Text node holding the whole match.
                val node = if (supportedExtensions.contains(extension)) {
                    ExceptionFilePath(
                            fullPrefix = matcher.group(1),
                            packageName = matcher.group(2),
                            fileName = matcher.group(4),
                            lineNumber = matcher.group(6),
                            extension = extension)
                } else {
                    Text(matcher.group(0))
                }
                ReplacementResult(matcher.end(), node).let {
                    last = it.lastProcessedIndex
                    lastNode = it.resultNode.insertNode(lastNode)
                }
            }

            if (last != literal.length) {
                Text(literal.substring(last)).insertNode(lastNode)
            }

            text.unlink()
        }


        companion object {
            /**
             * For "com.foo.Bar.baz(Bar.java:12)", group 1 is "com.foo.Bar.baz", group 2 is
             * "com.foo.Bar.", group 4 is "Bar", group 5 is "java" and group 6 is "12".
             */
            private val pattern = Pattern.compile("((([a-zA-Z0-9_<>`\$_]+[.])+)[.]?[0-9A-Za-z<>`,\$_\\[\\]]+)[(]([a-zA-Z0-9_.]+)[.]([a-z]{1,5})[:]([0-9]+)[)]")
            private val supportedExtensions = setOf("scala", "java", "kt", "cs", "py")
        }
    }
}
