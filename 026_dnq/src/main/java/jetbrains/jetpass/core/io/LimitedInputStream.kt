/*
 * Counts every byte read or skipped through the wrapped stream against a fixed limit. mark saves
 * the count and reset restores it, so bytes read again after a reset are counted only once.
 */
package jetbrains.jetpass.core.io

import java.io.FilterInputStream
import java.io.InputStream

/**
 * A view of the stream that throws the exception [onExceeded] makes as soon as more than [limit]
 * bytes are read.
 */
fun InputStream.limitSize(limit: Long, onExceeded: () -> Exception): InputStream = LimitedInputStream(this, limit, onExceeded)

private class LimitedInputStream(input: InputStream, private val limit: Long, private val onExceeded: () -> Exception) : FilterInputStream(input) {
    private var count = 0L
    private var mark = 0L

    // Skips n <= 0, so end of stream (-1) leaves the count unchanged. For example, with limit 10
    // and count 8, a 3-byte read makes 11 and throws after the bytes are already in the buffer.
    private fun add(n: Long) {
        if (n > 0) {
            count += n
            if (count > limit) {
                throw onExceeded()
            }
        }
    }

    override fun read(): Int {
        val b = super.read()
        if (b >= 0) add(1)
        return b
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        val n = super.read(b, off, len)
        add(n.toLong())
        return n
    }

    override fun skip(n: Long): Long {
        val skipped = super.skip(n)
        add(skipped)
        return skipped
    }

    @Synchronized
    override fun mark(readlimit: Int) {
        super.mark(readlimit)
        mark = count
    }

    @Synchronized
    override fun reset() {
        super.reset()
        count = mark
    }
}
