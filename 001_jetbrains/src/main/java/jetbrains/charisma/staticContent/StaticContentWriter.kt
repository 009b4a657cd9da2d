/*
 * Streams a sequence of content items to a servlet response without blocking, acting as the
 * container's write listener. Each onWritePossible call copies 256-byte chunks while the output
 * reports ready. The index of the current item and its open stream are kept in fields, so a later
 * call resumes where the previous one stopped. Items are read in array order. The async context is
 * completed after the last item ends, and also on error.
 */
package jetbrains.charisma.staticContent

import java.io.InputStream
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

import javax.servlet.AsyncContext
import javax.servlet.ServletOutputStream
import javax.servlet.WriteListener

open class StaticContentWriter<T>(val async: AsyncContext,
                                  val out: ServletOutputStream,
                                  val contents: Array<ContentItem<T>>) : WriteListener {

    val i = AtomicInteger(0)
    var currentInput = AtomicReference<InputStream>()

    override fun onWritePossible() {

        val bytes = ByteArray(256)

        while (out.isReady) {

            // The first call opens item 0, so contents must not be empty.
            val inputStream = currentInput.get() ?: run {
                val newInput = contents[0].inputStream(this as T)
                currentInput.set(newInput)
                newInput
            }

            var len = inputStream.read(bytes)

            if (len < 0) {
                val index = i.incrementAndGet()
                if (index >= contents.size) {
                    async.complete()
                    return
                } else {
                    val newInput = contents[index].inputStream(this as T)
                    len = newInput.read(bytes)
                    currentInput.set(newInput)
                }
            }

            // an empty item yields -1 here; the next pass moves on to the following item
            if (len >= 0) {
                out.write(bytes, 0, len);
            }
        }

    }

    override fun onError(t: Throwable) {
        async.complete()
    }
}
