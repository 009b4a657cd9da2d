/*
 * A Runnable queued by FileDataBuffer.dispose that closes and deletes the buffer's bank files on
 * an executor thread.
 */
package jetbrains.charisma.persistence.attachments

internal class DisposeChunksTask(private val chunks: Array<BigBufferedImage.FileDataBuffer.BufferChunk>,
                                 private val buffer: BigBufferedImage.FileDataBuffer) : Runnable {
    override fun run() = buffer.disposeNow(chunks)
}
