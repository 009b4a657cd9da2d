/*
 * Collects each added content item in the order added, keeping duplicates.
 */
package jetbrains.charisma.staticContent

internal class StaticContentBuilderImpl<T> : StaticContentBuilder<T>() {

    internal val state = mutableListOf<ContentItem<T>>()

    override fun content(content: ContentItem<T>) {
        state += content
    }
}
