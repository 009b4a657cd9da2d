package jetbrains.charisma.persistence.attachments

import java.awt.Point
import java.awt.image.BandedSampleModel
import java.awt.image.BufferedImage
import java.awt.image.ColorModel
import java.awt.image.ComponentColorModel
import java.awt.image.DataBuffer
import java.io.File

import javax.imageio.ImageIO

import jetbrains.exodus.util.LightByteArrayOutputStream

private fun File.allocateBigBufferedImage(sourceColorModel: ColorModel, width: Int, height: Int): BufferedImage {
    // Sized as width * height in Int arithmetic, so that product must stay below Int.MAX_VALUE;
    // 640x480 gives 307,200.
    val buffer = BigBufferedImage.FileDataBuffer(this, width * height, 4)
    val sampleModel = BandedSampleModel(DataBuffer.TYPE_BYTE, width, height, sourceColorModel.numComponents)
    val space = sourceColorModel.colorSpace
    // Component bit sizes are copied from the source model so the new image keeps its depth and
    // alpha.
    val destination = (0 until sourceColorModel.numComponents).map { sourceColorModel.getComponentSize(it) }
    val model = ComponentColorModel(space, destination.toIntArray(),
            sourceColorModel.hasAlpha(),
            sourceColorModel.isAlphaPremultiplied,
            sourceColorModel.transparency, DataBuffer.TYPE_BYTE)
    val raster = BigBufferedImage.SimpleRaster(sampleModel, buffer, Point(0, 0))
    return BigBufferedImage(model, raster, model.isAlphaPremultiplied, null)
}

fun main(args: Array<String>) {
    val path = "/some/path"
    val img = File(path)
    // Read before decoding because scale needs the source size; the !! throws if dimensions cannot
    // be determined.
    val dim = ImageBlackMagic.dimensionsOf(img.inputStream())!!
    try {
        BigBufferedImage.read { img.inputStream() }?.let {
            val thumbImage = it.scale(640, 480, false, dim.width, dim.height)
            val out = LightByteArrayOutputStream()
            ImageIO.write(thumbImage, "gif", out)
            val byteArray = out.toByteArray()
            File("$path-thumb").outputStream().use { it.write(byteArray) }
            // Both images are disposed explicitly once the thumbnail bytes are written.
            BigBufferedImage.dispose(it)
            BigBufferedImage.dispose(thumbImage)
        }
    } finally {
        // Shutdown runs even when reading or scaling throws.
        BigBufferedImage.shutdown()
    }
}
