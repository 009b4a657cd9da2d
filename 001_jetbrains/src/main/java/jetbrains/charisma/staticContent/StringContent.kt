package jetbrains.charisma.staticContent

import java.io.ByteArrayInputStream
import java.io.InputStream

/**
 * A fixed piece of markup, the same for every page; it is written as is, in UTF-8.
 */
internal class StringContent<T>(string: String) : ContentItem<T> {
    private val bytes = string.toByteArray(Charsets.UTF_8)

    override fun inputStream(l: T): InputStream = ByteArrayInputStream(bytes)
}
