package jetbrains.gap.filter.query.context.execute

import jetbrains.gap.filter.query.context.NameOption

/**
 * One kind of value a field or tuple field accepts, e.g. a user name or a date.
 */
interface ValuePattern<out T> {
    /**
     * Shown in place of a value in suggestions and help, e.g. "{serviceProviderName}".
     */
    val placeholder: String
    val description: String

    /**
     * Reads the value text; the matcher says whether it fits this pattern and what it stands for.
     */
    fun matcher(value: String): ValueMatcher<T>

    /**
     * Values that complete the text typed so far.
     */
    fun suggest(matchedText: String): Iterable<NameOption>
}
