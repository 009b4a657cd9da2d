package jetbrains.youtrack.markup.internal

import org.commonmark.internal.InlineParserImpl
import org.commonmark.parser.InlineParserContext
import org.commonmark.parser.InlineParserFactory

/**
 * Every inline parse gets commonmark's own inline parser with the parser's whole context (custom
 * delimiter processors and link reference definitions).
 */
object PatchInlineParserFactory : InlineParserFactory {
    override fun create(inlineParserContext: InlineParserContext) = InlineParserImpl(inlineParserContext)
}
