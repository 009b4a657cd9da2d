/*
 * Produces an item's bytes on each call by running source on the given value and passing the
 * string through HtmlStringUtil.html, encoded as UTF-8.
 */
package jetbrains.charisma.staticContent

import java.io.ByteArrayInputStream
import java.io.InputStream

import webr.framework.function.HtmlStringUtil

internal class DynamicStringContent<T>(val source: (T) -> String) : ContentItem<T> {

    override fun inputStream(l: T): InputStream {
        val html = HtmlStringUtil.html(source(l))
        return ByteArrayInputStream(html.toByteArray())
    }

}
