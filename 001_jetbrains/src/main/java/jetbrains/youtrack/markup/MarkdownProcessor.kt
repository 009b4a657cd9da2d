/*
 * Turns markdown text into HTML wrapped in a styled div, into plain text with the markup removed,
 * or into a parsed node tree. One commonmark parser and two renderers are built once per instance
 * and share a single extension list. HTML rendering and parsing run inside markdownContext, which
 * gets the issue and the display flags. removeMarkup does not use that context.
 */
package jetbrains.youtrack.markup

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.markup.extensions.ChecklistExtension
import jetbrains.youtrack.markup.extensions.CustomTablesExtension
import jetbrains.youtrack.markup.extensions.ImageNameWithQuotesExtension
import jetbrains.youtrack.markup.extensions.IssueAttachmentExtension
import jetbrains.youtrack.markup.extensions.IssueLinkExtension
import jetbrains.youtrack.markup.extensions.StacktraceExtension
import jetbrains.youtrack.markup.extensions.UserLinkExtension
import jetbrains.youtrack.markup.internal.PatchInlineParserFactory
import jetbrains.youtrack.markup.renderer.AttachmentNodeRenderer
import jetbrains.youtrack.markup.renderer.AttachmentVideoNodeRenderer
import jetbrains.youtrack.markup.renderer.CodeBlockNodeRenderer
import jetbrains.youtrack.markup.renderer.EntityLinkRemoveMarkupNodeRenderer
import jetbrains.youtrack.markup.renderer.EscapingTextRenderer
import jetbrains.youtrack.markup.renderer.ExternalLinkRenderer
import jetbrains.youtrack.markup.renderer.HeadingRemoveMarkupNodeRenderer
import jetbrains.youtrack.markup.renderer.HtmlRemoveMarkupNodeRenderer
import jetbrains.youtrack.markup.renderer.InlineCodeNodeRenderer
import jetbrains.youtrack.markup.renderer.StyledListNodeRenderer
import jetbrains.youtrack.markup.renderer.TableAttributeProvider

import org.commonmark.Extension
import org.commonmark.ext.autolink.AutolinkExtension
import org.commonmark.ext.gfm.strikethrough.StrikethroughExtension
import org.commonmark.node.Node
import org.commonmark.parser.Parser
import org.commonmark.renderer.html.HtmlRenderer
import org.commonmark.renderer.text.TextContentRenderer

class MarkdownProcessor {

    /**
     * The same list goes to the parser and to both renderers, so each renderer also receives the
     * extensions whose syntax the parser recognises.
     */
    private val extensions: List<Extension> = listOf(
            UserLinkExtension(),
            AutolinkExtension.create(),
            ImageNameWithQuotesExtension(),
            IssueAttachmentExtension(),
            IssueLinkExtension(),
            StacktraceExtension(),
            ChecklistExtension(),
            CustomTablesExtension(),
            StrikethroughExtension.create()
    )

    /**
     * escapeHtml(true) escapes raw HTML in the input instead of passing it through, and
     * percentEncodeUrls(true) percent-encodes link destinations. The softbreak setting makes a
     * single newline inside a paragraph come out as a line break, so "a\nb" renders as "a<br/>b".
     */
    private val renderer: HtmlRenderer = HtmlRenderer.builder()
            .extensions(extensions)
            .nodeRendererFactory { context -> StyledListNodeRenderer(context) }
            .nodeRendererFactory { context -> CodeBlockNodeRenderer(context) }
            .nodeRendererFactory { context -> InlineCodeNodeRenderer(context) }
            .nodeRendererFactory { context -> AttachmentNodeRenderer(context) }
            .nodeRendererFactory { context -> AttachmentVideoNodeRenderer(context) }
            .nodeRendererFactory { context -> EscapingTextRenderer(context) }
            .nodeRendererFactory { context -> ExternalLinkRenderer(context) }
            .attributeProviderFactory { TableAttributeProvider() }
            .escapeHtml(true)
            .percentEncodeUrls(true)
            .softbreak("<br/>")
            .build()

    /**
     * stripNewlines(true) makes the text output flatten line breaks, which suits one-line previews
     * or search text.
     */
    private val removeMarkupRenderer: TextContentRenderer = TextContentRenderer.builder()
            .stripNewlines(true)
            .extensions(extensions)
            .nodeRendererFactory { HtmlRemoveMarkupNodeRenderer() }
            .nodeRendererFactory { context -> HeadingRemoveMarkupNodeRenderer(context) }
            .nodeRendererFactory { context -> EntityLinkRemoveMarkupNodeRenderer(context) }
            .build()

    private val parser: Parser = Parser.builder()
            .inlineParserFactory(PatchInlineParserFactory)
            .extensions(extensions)
            .build()

    fun render(rawText: String?, issue: Entity?, absoluteLinks: Boolean, noJs: Boolean, noCSS: Boolean, expandStacktraces: Boolean): String {
        // A null input returns an empty string at once, without entering markdownContext or
        // parsing anything.
        return if (rawText == null) {
            ""
        } else markdownContext(issue, absoluteLinks, noJs, noCSS, expandStacktraces) {
            // Parsing happens inside markdownContext together with rendering, so both steps run
            // within the context that gets the issue and flags for this call.
            renderer.render(parser.parse(rawText))
                    .let { renderedHtml -> """<div class="wiki text common-markdown">${renderedHtml}</div>""" }
        }
    }

    fun removeMarkup(rawText: String): String {
        // Unlike render and parse, this runs outside markdownContext, so no issue or link settings
        // are passed in.
        return removeMarkupRenderer.render(parser.parse(rawText))
    }

    fun parse(rawText: String): Node {
        // Fixed settings apply: no issue, relative links, noJs and noCSS both true, and stack
        // traces not expanded.
        return markdownContext(null, false, true, true, false) {
            parser.parse(rawText)
        }
    }
}
