package jetbrains.youtrack.markup.extensions

import jetbrains.youtrack.markup.renderer.EntityLinkRenderer
import org.commonmark.renderer.NodeRenderer
import org.commonmark.renderer.html.HtmlNodeRendererContext
import org.commonmark.renderer.html.HtmlNodeRendererFactory

/**
 * Issue links ("ABC-12" found in text) are rendered as entity links.
 */
object IssueLinkNodeRendererFactory : HtmlNodeRendererFactory {
    override fun create(context: HtmlNodeRendererContext): NodeRenderer = EntityLinkRenderer(context)
}

/**
 * User mentions ("@login" found in text) are rendered as entity links.
 */
object UserLinkNodeRendererFactory : HtmlNodeRendererFactory {
    override fun create(context: HtmlNodeRendererContext): NodeRenderer = EntityLinkRenderer(context)
}
