package jetbrains.youtrack.markup

/**
 * Gives the Markdown processor the markup services share.
 */
interface MarkdownProvider {
    val processor: MarkdownProcessor
}
