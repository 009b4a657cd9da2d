package jetbrains.youtrack.markup.internal

import org.commonmark.parser.InlineParserContext
import org.commonmark.parser.InlineParserFactory

/**
 * Every inline parse gets a PatchedInlineParserImpl that receives the parser's custom delimiter
 * processors.
 */
object PatchInlineParserFactory : InlineParserFactory {
    override fun create(inlineParserContext: InlineParserContext) = PatchedInlineParserImpl(inlineParserContext.customDelimiterProcessors)
}
