package jetbrains.youtrack.persistent

/**
 * An entity holding text written in markup: Markdown when usesMarkdown is set, wiki markup
 * otherwise.
 */
interface XdTextContainer {
    var usesMarkdown: Boolean

    val markupText: String?
}
