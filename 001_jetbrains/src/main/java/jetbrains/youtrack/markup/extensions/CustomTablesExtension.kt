package jetbrains.youtrack.markup.extensions

import jetbrains.youtrack.markup.renderer.TableRemoveMarkupNodeRenderer
import org.commonmark.ext.gfm.tables.TablesExtension
import org.commonmark.parser.Parser
import org.commonmark.renderer.html.HtmlRenderer
import org.commonmark.renderer.text.TextContentRenderer

/**
 * GFM tables: parsed and rendered to HTML as the tables extension does (the table classes come
 * from TableAttributeProvider), and flattened to plain text by TableRemoveMarkupNodeRenderer when
 * the markup is removed.
 */
class CustomTablesExtension : Parser.ParserExtension, HtmlRenderer.HtmlRendererExtension, TextContentRenderer.TextContentRendererExtension {
    private val tables = TablesExtension.create() as TablesExtension

    override fun extend(parserBuilder: Parser.Builder) {
        tables.extend(parserBuilder)
    }

    override fun extend(rendererBuilder: HtmlRenderer.Builder) {
        tables.extend(rendererBuilder)
    }

    override fun extend(rendererBuilder: TextContentRenderer.Builder) {
        rendererBuilder.nodeRendererFactory { context -> TableRemoveMarkupNodeRenderer(context) }
    }
}
