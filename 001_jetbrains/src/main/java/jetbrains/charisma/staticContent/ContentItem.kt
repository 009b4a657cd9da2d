package jetbrains.charisma.staticContent

import java.io.InputStream

/**
 * One piece of a page written out by StaticContentWriter; l is the object the page is written for.
 */
interface ContentItem<T> {
    fun inputStream(l: T): InputStream
}
