package jetbrains.charisma.staticContent

/**
 * The pieces the block adds, in the order it adds them.
 */
fun <T> staticContent(block: StaticContentBuilder<T>.() -> Unit): Array<ContentItem<T>> =
        StaticContentBuilderImpl<T>().apply(block).state.toTypedArray()
