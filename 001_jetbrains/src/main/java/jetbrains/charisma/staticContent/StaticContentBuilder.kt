/*
 * Wraps fixed strings or per-value functions as content items and hands each one to the subclass's
 * content method.
 */
package jetbrains.charisma.staticContent

abstract class StaticContentBuilder<T> {

    abstract fun content(content: ContentItem<T>)

    fun str(string: String) = content(StringContent(string))

    /**
     * The lambda runs once, here, so its text is fixed from then on.
     */
    fun str(string: () -> String)= str(string())

    fun dyn(source: (T) -> String) = content(DynamicStringContent(source))

}
