/*
 * Renders raw text to HTML. The parser and renderer share the two exception extensions, and the
 * parser uses a custom inline parser factory.
 */
package jetbrains.youtrack.markup

import jetbrains.youtrack.markup.extensions.ExceptionFilePathExtension
import jetbrains.youtrack.markup.extensions.ExceptionLinePrefixExtension
import jetbrains.youtrack.markup.internal.PatchInlineParserFactory

import org.commonmark.Extension
import org.commonmark.parser.Parser
import org.commonmark.renderer.html.HtmlRenderer

class MarkdownExceptionsProcessor {

    private val extensions: List<Extension> = listOf(
            ExceptionFilePathExtension(),
            ExceptionLinePrefixExtension()
    )
    /**
     * Raw HTML in the input is escaped, not passed through.
     */
    private val renderer = HtmlRenderer.builder()
            .extensions(extensions)
            .escapeHtml(true)
            .build()
    private val parser = Parser.builder()
            .inlineParserFactory(PatchInlineParserFactory)
            .extensions(extensions)
            .build()

    /**
     * A null input gives an empty string; removeMarkup returns its input unchanged.
     */
    fun render(rawText: String?): String {
        return rawText?.let { renderer.render(parser.parse(it)) } ?: ""
    }

    fun removeMarkup(rawText: String): String = rawText
}
