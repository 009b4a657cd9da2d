package jetbrains.charisma.persistence.attachments

import java.awt.Point
import java.awt.Rectangle
import java.awt.image.BandedSampleModel
import java.awt.image.BufferedImage
import java.awt.image.ColorModel
import java.awt.image.ComponentColorModel
import java.awt.image.DataBuffer
import java.awt.image.SampleModel
import java.awt.image.WritableRaster
import java.io.File
import java.io.InputStream
import java.io.RandomAccessFile
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import java.util.Hashtable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService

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

/**
 * An image whose pixels live in memory-mapped temporary files instead of the heap, so that large
 * attachments can be decoded and scaled without running out of memory. The files are removed when
 * the image is disposed, or at shutdown for images nobody disposed.
 */
class BigBufferedImage(cm: ColorModel, raster: WritableRaster, isRasterPremultiplied: Boolean,
                       properties: Hashtable<*, *>?) : BufferedImage(cm, raster, isRasterPremultiplied, properties) {

    /**
     * A raster over a FileDataBuffer; it only opens WritableRaster's constructor to this file.
     */
    class SimpleRaster(sampleModel: SampleModel, dataBuffer: DataBuffer, origin: Point) :
            WritableRaster(sampleModel, dataBuffer, origin)

    /**
     * Byte banks of size elements each, every bank mapped from its own temporary file in dir.
     */
    class FileDataBuffer(dir: File, size: Int, numBanks: Int) : DataBuffer(DataBuffer.TYPE_BYTE, size, numBanks) {

        /**
         * One bank: the temporary file and its mapping.
         */
        class BufferChunk(val file: File, val randomAccessFile: RandomAccessFile, val buffer: MappedByteBuffer)

        private val chunks: Array<BufferChunk> = Array(numBanks) {
            dir.mkdirs()
            val file = File.createTempFile("img", ".bank$it", dir)
            file.deleteOnExit()
            val raf = RandomAccessFile(file, "rw")
            raf.setLength(size.toLong())
            BufferChunk(file, raf, raf.channel.map(FileChannel.MapMode.READ_WRITE, 0, size.toLong()))
        }

        init {
            nonDisposedBuffers.add(this)
        }

        override fun getElem(bank: Int, i: Int): Int = chunks[bank].buffer.get(i).toInt() and 0xff

        override fun setElem(bank: Int, i: Int, value: Int) {
            chunks[bank].buffer.put(i, value.toByte())
        }

        /**
         * Releases the files in the background; the buffer must not be used afterwards.
         */
        fun dispose() {
            if (nonDisposedBuffers.remove(this)) {
                executor.execute(DisposeChunksTask(chunks, this))
            }
        }

        /**
         * Releases the files at once.
         */
        fun disposeNow() {
            nonDisposedBuffers.remove(this)
            disposeNow(chunks)
        }

        fun disposeNow(chunks: Array<BufferChunk>) {
            chunks.forEach {
                it.randomAccessFile.close()
                it.file.delete()
            }
        }

        companion object {
            /**
             * Buffers whose files still exist.
             */
            val nonDisposedBuffers: MutableSet<FileDataBuffer> = ConcurrentHashMap.newKeySet()
        }
    }

    companion object {
        /**
         * How many parts of an image are decoded at the same time.
         */
        val concurrencyFactor: Int = Runtime.getRuntime().availableProcessors()

        private val tempDir = File(System.getProperty("java.io.tmpdir"), "bigBufferedImage")

        private val executor: ExecutorService by lazy { GeneralExecutor() }

        /**
         * A blank image of the given size whose pixels are kept in files, with the components of
         * the given color model.
         */
        fun allocate(colorModel: ColorModel, width: Int, height: Int): BufferedImage =
                tempDir.allocateBigBufferedImage(colorModel, width, height)

        /**
         * Decodes the image the getter's streams hold, or gives null when no installed reader
         * knows the format. The image is read in horizontal strips, concurrencyFactor at a time,
         * each from a stream of its own, and drawn into a file-backed image.
         */
        fun read(getter: () -> InputStream): BufferedImage? {
            val (width, height, colorModel) = getter().use { input ->
                ImageIO.createImageInputStream(input)?.use { stream ->
                    val reader = ImageIO.getImageReaders(stream).asSequence().firstOrNull() ?: return null
                    try {
                        reader.setInput(stream, true, true)
                        val type = reader.getImageTypes(0).asSequence().firstOrNull() ?: return null
                        Triple(reader.getWidth(0), reader.getHeight(0), type.colorModel)
                    } finally {
                        reader.dispose()
                    }
                } ?: return null
            }
            val image = allocate(colorModel, width, height)
            try {
                val stripHeight = maxOf(1, (height + concurrencyFactor - 1) / concurrencyFactor)
                val strips = (0 until height step stripHeight).map { y ->
                    executor.submit<Unit> {
                        val part = readRegion(getter, Rectangle(0, y, width, minOf(stripHeight, height - y)))
                        if (part != null) {
                            synchronized(image) { image.draw(part, 0, y) }
                        }
                    }
                }
                strips.forEach { it.get() }
            } catch (e: java.util.concurrent.ExecutionException) {
                dispose(image)
                throw e.cause ?: e
            }
            return image
        }

        private fun readRegion(getter: () -> InputStream, region: Rectangle): BufferedImage? = getter().use { input ->
            ImageIO.createImageInputStream(input)?.use { stream ->
                val reader = ImageIO.getImageReaders(stream).asSequence().firstOrNull() ?: return null
                try {
                    reader.setInput(stream, true, true)
                    val param = reader.defaultReadParam
                    param.sourceRegion = region
                    reader.read(0, param)
                } finally {
                    reader.dispose()
                }
            }
        }

        /**
         * Removes the files of a file-backed image; other images are left to the garbage collector.
         */
        fun dispose(image: BufferedImage) {
            (image.raster.dataBuffer as? FileDataBuffer)?.dispose()
        }

        /**
         * Stops the background work and removes the files of every image not yet disposed.
         */
        fun shutdown() {
            executor.shutdown()
            DisposeNonDisposedBuffers()
        }
    }
}
