package jetbrains.gap.filter.query.context.execute

/**
 * The result of reading one value text with a ValuePattern.
 */
interface ValueMatcher<out T> {
    /**
     * Whether the text fits the pattern.
     */
    val matches: Boolean

    /**
     * What the text stands for; null when it does not match.
     */
    val value: T?
}
