/*
 * Renders commonmark Image nodes as HTML. Destinations that VideoNode.looksLikeVideo accepts are
 * handed to an AttachmentVideoNodeRenderer. Everything else becomes a self-closing img tag. Before
 * the URL is written, it is looked up by exact name among the current issue's attachments in
 * markdownProcessingContext. A match is swapped for that attachment's file URL; otherwise the
 * destination is kept as written.
 */
package jetbrains.youtrack.markup.renderer

import jetbrains.charisma.main.fileUrl
import jetbrains.youtrack.markup.extensions.VideoNode
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import org.commonmark.node.AbstractVisitor
import org.commonmark.node.HardLineBreak
import org.commonmark.node.Image
import org.commonmark.node.Node
import org.commonmark.node.SoftLineBreak
import org.commonmark.node.Text
import org.commonmark.renderer.NodeRenderer
import org.commonmark.renderer.html.HtmlNodeRendererContext
import unnamed.markdownProcessingContext

class AttachmentNodeRenderer(private val context: HtmlNodeRendererContext) : NodeRenderer {
    private val html = context.writer
    private val videoRenderer = AttachmentVideoNodeRenderer(context)

    override fun getNodeTypes() = setOf(Image::class.java)

    override fun render(node: Node) {
        val image = node as Image
        val destination = image.destination
        if (VideoNode.looksLikeVideo(destination)) {
            videoRenderer.render(VideoNode(destination))
        } else {
            // The attachment lookup runs before encodeUrl, so an attachment's file URL is encoded
            // just like a plain destination.
            val url = context.encodeUrl(tryCurrentIssueAttachments(destination))
            val altTextVisitor = AltTextVisitor()
            // AbstractVisitor descends into children it has no override for, so nested text counts
            // too: for ![a **b**](x) the alt text is "a b". Both kinds of line break become '\n'.
            image.accept(altTextVisitor)
            val altText = altTextVisitor.altText
            val attrs = mutableMapOf("src" to url, "alt" to altText)
            if (image.title != null) {
                attrs["title"] = image.title
            }
            // extendAttributes lets registered attribute providers change the map, and the final
            // true makes the tag self-closing.
            html.tag("img", context.extendAttributes(node, "img", attrs), true)
        }
    }

    /**
     * With no issue in context or no attachment of that exact name, the destination comes back
     * unchanged. If several attachments share the name, the first one returned is used.
     */
    private fun tryCurrentIssueAttachments(destination: String) =
        markdownProcessingContext.issue?.attachments
            ?.filter { it.name eq destination }
            ?.firstOrNull()?.let {
                it.fileUrl(isLocal = !markdownProcessingContext.absoluteUrls)
            } ?: destination

    private class AltTextVisitor : AbstractVisitor() {
        private val sb = StringBuilder()
        internal val altText: String get() = sb.toString()

        override fun visit(text: Text) {
            sb.append(text.literal)
        }

        override fun visit(softLineBreak: SoftLineBreak) {
            sb.append('\n')
        }

        override fun visit(hardLineBreak: HardLineBreak) {
            sb.append('\n')
        }
    }
}
