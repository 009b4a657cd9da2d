package jetbrains.charisma.persistence.attachments

import java.io.IOException
import java.io.InputStream
import javax.imageio.ImageIO

/**
 * Reads the size of an image from its header, without decoding the pixels.
 */
object ImageBlackMagic {
    /**
     * The width and height the first reader that accepts the stream finds, or null when no
     * installed reader recognizes it. The stream is closed.
     */
    fun dimensionsOf(input: InputStream): ImageDimension? = input.use {
        ImageIO.createImageInputStream(it)?.use { stream ->
            for (reader in ImageIO.getImageReaders(stream)) {
                try {
                    reader.setInput(stream, true, true)
                    return ImageDimension(reader.getWidth(0), reader.getHeight(0))
                } catch (e: IOException) {
                    // This reader could not parse the header, the next one may
                    stream.seek(0)
                } finally {
                    reader.dispose()
                }
            }
            null
        }
    }
}
