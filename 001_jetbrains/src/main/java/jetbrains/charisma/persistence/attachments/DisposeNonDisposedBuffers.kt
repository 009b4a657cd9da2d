/*
 * Run by BigBufferedImage.shutdown to release the files of every buffer not yet disposed.
 */
package jetbrains.charisma.persistence.attachments

internal object DisposeNonDisposedBuffers : () -> Unit {
    override fun invoke() {
        BigBufferedImage.FileDataBuffer.nonDisposedBuffers.forEach {
            it.disposeNow()
        }
    }
}
