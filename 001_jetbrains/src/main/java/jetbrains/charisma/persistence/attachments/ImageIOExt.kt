/*
 * Builds a downscaled thumbnail stream for an image, returning null whenever the original image
 * should be served instead. getImageThumbnailSafe wraps getImageThumbnail and turns decoding
 * errors, timeouts and any other throwable into a log entry plus null. getImageThumbnail reads the
 * image through BigBufferedImage, skips images already within bounds, scales with scale, encodes
 * in the FileMeta format and stores the encoded byte size back on the FileMeta. Both the source
 * and the scaled image are released through BigBufferedImage.dispose in finally blocks.
 */
package jetbrains.charisma.persistence.attachments

import com.mortennobel.imagescaling.ThumpnailRescaleOp
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.util.concurrent.TimeoutException
import javax.imageio.IIOException
import javax.imageio.ImageIO
import jetbrains.exodus.util.LightByteArrayOutputStream
import jetbrains.teamsys.dnq.runtime.files.FileMeta
import jetbrains.youtrack.persistent.XdPersistentFile

/**
 * A null result means the original is used: the inner call returns null for unreadable images or
 * ones already within bounds, and every caught throwable also yields null.
 */
fun getImageThumbnailSafe(maxWidth: Int, maxHeight: Int, cropped: Boolean, fileMeta: FileMeta, getter: () -> InputStream) =
        try {
            getImageThumbnail(maxWidth, maxHeight, cropped, fileMeta, getter)
        } catch (e: ArrayIndexOutOfBoundsException) {
            XdPersistentFile.logger.info { imageError(e, fileMeta) }
            XdPersistentFile.logger.trace(e) { "" }
            null
        } catch (e: IllegalArgumentException) {
            XdPersistentFile.logger.info { imageError(e, fileMeta) }
            XdPersistentFile.logger.trace(e) { "" }
            null
        } catch (e: IIOException) {
            XdPersistentFile.logger.info { imageError(e, fileMeta) }
            XdPersistentFile.logger.trace(e) { "" }
            null
        } catch (t: TimeoutException) {
            XdPersistentFile.logger.warn(t) { "Timeout while calculating image thumbnail for ${fileMeta.name}, mime type: ${fileMeta.mimeType}" }
            null
        } catch (t: Throwable) {
            XdPersistentFile.logger.error(t) { "$originalImageMsg, mime type: ${fileMeta.mimeType}" }
            null
        }

private const val originalImageMsg = "Failed to create thumbnail for image. Will return original image"

/**
 * Copies raster samples directly when both images have the same band count; otherwise it draws
 * through Graphics, which converts between the two color models.
 */
fun BufferedImage.draw(part: BufferedImage, x: Int, y: Int) {
    val source = part.getRaster()
    val target = this.getRaster()
    val numBands = source.getNumBands()
    if (numBands == target.getNumBands()) {
        target.setRect(x, y, source)
    } else {
        getGraphics().drawImage(part, x, y, null)
    }
}

private fun getImageThumbnail(maxWidth: Int, maxHeight: Int, cropped: Boolean,
                              fileMeta: FileMeta, streamGetter: () -> InputStream): InputStream? {
    val image = BigBufferedImage.read(streamGetter) ?: return null
    try {
        val width = image.getWidth()
        val height = image.getHeight()
        // This return comes before usePngAsDefault, so fileMeta is left unchanged when no
        // thumbnail is needed.
        if (width <= maxWidth && height <= maxHeight) return null

        fileMeta.usePngAsDefault()
        val thumbImage = image.scale(maxWidth, maxHeight, cropped, width, height)
        try {
            val out = LightByteArrayOutputStream()
            ImageIO.write(thumbImage, fileMeta.format, out)
            val byteArray = out.toByteArray()
            // The recorded size is that of the encoded thumbnail, not of the source image.
            fileMeta.size = byteArray.size.toLong()
            return ByteArrayInputStream(byteArray)
        } finally {
            BigBufferedImage.dispose(thumbImage)
        }
    } finally {
        BigBufferedImage.dispose(image)
    }
}

fun BufferedImage.scale(maxWidth: Int, maxHeight: Int, cropped: Boolean, width: Int, height: Int): BufferedImage {
    val xRatio = maxWidth.toDouble() / width
    val yRatio = maxHeight.toDouble() / height
    // For example, fitting 2000x1000 into 200x200 gives xRatio 0.1 and yRatio 0.2. Uncropped takes
    // 0.1 for a 200x100 result, while cropped takes 0.2 for 400x200, which is cut to 200x200
    // below. The cap at 1.0 means an image is never enlarged.
    val ratio = minOf(1.0, if (cropped) maxOf(xRatio, yRatio) else minOf(xRatio, yRatio))
    // Ratios below FileMeta.MAX_RESAMPLING_RATIO use the single-pass thumbnail filter into a newly
    // allocated target of the source color model. Other ratios use the multi-step rescale.
    val thumbnail = ratio < FileMeta.MAX_RESAMPLING_RATIO
    val thumbWidth = (width * ratio).toInt()
    val thumbHeight = (height * ratio).toInt()
    var image = if (thumbnail) {
        val op = ThumpnailRescaleOp(thumbWidth, thumbHeight)
        val colorModel = colorModel
        op.filter(this, BigBufferedImage.allocate(colorModel, thumbWidth, thumbHeight))
    } else {
        BigImageMultiStepRescaleOp(thumbWidth, thumbHeight).filter(this, null)
    }
    if (cropped) {
        // The crop keeps the top-left corner and trims only a side that overshoots its maximum.
        image = image.getSubimage(0, 0,
                if (thumbWidth > maxWidth) maxWidth else thumbWidth,
                if (thumbHeight > maxHeight) maxHeight else thumbHeight)
    }
    return image
}


private fun imageError(e: Throwable, fileMeta: FileMeta) = "$originalImageMsg. ${e.javaClass.name} ${e.message}, mime type: ${fileMeta.mimeType}"
