/*
 * Collects written bytes in a growable array; toByteArray copies them out, trimmed to the count
 * written.
 */
package jetbrains.gap.resource.pojo

import java.io.OutputStream
import java.util.Arrays

/**
 * A byte buffer for one thread: like ByteArrayOutputStream without its locking.
 */
class GapLightByteArrayOutputStream(initialSize: Int = 256) : OutputStream() {
    private var buf = ByteArray(initialSize)
    private var count = 0

    override fun write(b: Int) {
        ensureCapacity(count + 1)
        buf[count++] = b.toByte()
    }

    override fun write(b: ByteArray, off: Int, len: Int) {
        if (off < 0 || len < 0 || off + len > b.size) throw IndexOutOfBoundsException()
        ensureCapacity(count + len)
        System.arraycopy(b, off, buf, count, len)
        count += len
    }

    fun size() = count

    fun toByteArray(): ByteArray = Arrays.copyOf(buf, count)

    private fun ensureCapacity(capacity: Int) {
        if (capacity > buf.size) {
            // The array at least doubles: with 256 bytes and 250 used, writing 10 asks for 260 and
            // gets 512, so many small writes rarely copy the array.
            buf = Arrays.copyOf(buf, maxOf(capacity, buf.size * 2))
        }
    }
}
