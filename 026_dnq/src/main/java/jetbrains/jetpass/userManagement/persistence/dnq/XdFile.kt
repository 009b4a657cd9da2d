package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.xdBlobProp
import kotlinx.dnq.xdStringProp
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.URLConnection
import javax.imageio.ImageIO

/**
 * A stored file (an icon or an avatar picture): its [content], [name] and MIME type.
 */
class XdFile(entity: Entity) : XdUUIDObject(entity) {
    var name: String? by xdStringProp()

    private var storedMimeType: String? by xdStringProp(dbName = "mimeType")

    var content: InputStream? by xdBlobProp()

    /** The MIME type given, else the one the file name or the content tell. */
    var mimeType: String?
        get() = storedMimeType
                ?: name?.let { URLConnection.guessContentTypeFromName(it) }
                ?: content?.use { URLConnection.guessContentTypeFromStream(it.buffered()) }
        set(value) {
            storedMimeType = value
        }

    /** The file as a data URI: data:<MIME type>;base64,<content>. */
    val dataURI: String
        get() = "data:${mimeType ?: "application/octet-stream"};base64," + java.util.Base64.getEncoder().encodeToString(bytes)

    /** The content as bytes (empty if there is none). */
    val bytes: ByteArray get() = content?.use { it.readBytes() } ?: ByteArray(0)

    /**
     * Scales a picture down to fit into maxWidth x maxHeight, keeping its proportions. A picture
     * that fits already, and content that is no picture the JDK can read, are left as they are.
     */
    fun resize(maxWidth: Int, maxHeight: Int) {
        val data = bytes
        val image = ImageIO.read(ByteArrayInputStream(data)) ?: return
        if (image.width <= maxWidth && image.height <= maxHeight) return
        val scale = minOf(maxWidth.toDouble() / image.width, maxHeight.toDouble() / image.height)
        val width = maxOf(1, (image.width * scale).toInt())
        val height = maxOf(1, (image.height * scale).toInt())
        val type = if (image.colorModel.hasAlpha()) BufferedImage.TYPE_INT_ARGB else BufferedImage.TYPE_INT_RGB
        val scaled = BufferedImage(width, height, type)
        val g = scaled.createGraphics()
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
            g.drawImage(image, 0, 0, width, height, null)
        } finally {
            g.dispose()
        }
        val format = formatOf(mimeType)
        val out = ByteArrayOutputStream()
        if (!ImageIO.write(scaled, format, out)) {
            ImageIO.write(scaled, "png", out)
            mimeType = "image/png"
        }
        content = ByteArrayInputStream(out.toByteArray())
    }

    private fun formatOf(mimeType: String?): String = when (mimeType) {
        "image/jpeg", "image/jpg" -> "jpg"
        "image/gif" -> "gif"
        "image/bmp" -> "bmp"
        else -> "png"
    }

    companion object : XdUUIDObjectNaturalEntityType<XdFile>("JPFile")
}
