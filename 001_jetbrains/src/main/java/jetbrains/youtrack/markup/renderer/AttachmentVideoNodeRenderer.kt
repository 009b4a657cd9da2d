/*
 * Writes a VideoNode as an HTML5 video element with controls, fullscreen allowed and one source
 * child. The source URL is resolved against the current issue's attachments by name, the same way
 * as in AttachmentNodeRenderer. Unmatched destinations pass through unchanged.
 */
package jetbrains.youtrack.markup.renderer

import jetbrains.charisma.main.fileUrl
import jetbrains.youtrack.markup.extensions.VideoNode
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import org.commonmark.node.Node
import org.commonmark.renderer.NodeRenderer
import org.commonmark.renderer.html.HtmlNodeRendererContext
import org.commonmark.renderer.html.HtmlWriter
import unnamed.markdownProcessingContext

class AttachmentVideoNodeRenderer(private val context: HtmlNodeRendererContext) : NodeRenderer {
    private val html: HtmlWriter = context.writer

    override fun getNodeTypes() = setOf(VideoNode::class.java)

    override fun render(node: Node) {
        val image = node as VideoNode

        html.tag("video", mapOf(
            "controls" to "true",
            "allowfullscreen" to "true",
            "class" to "width100"
        ))

        val destination = image.destination
        // The type is always video/mp4, whatever the destination's extension.
        html.tag("source", mapOf(
            "src" to context.encodeUrl(tryCurrentIssueAttachments(destination)),
            "type" to "video/mp4"
        ))

        // The closing tag must be written by hand, because HtmlWriter.tag only opens elements.
        html.tag("/video")
    }

    private fun tryCurrentIssueAttachments(destination: String) =
        markdownProcessingContext.issue?.attachments
            ?.filter { it.name eq destination }
            ?.firstOrNull()?.let {
                it.fileUrl(isLocal = !markdownProcessingContext.absoluteUrls)
            } ?: destination
}
