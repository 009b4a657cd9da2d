package jetbrains.gap.filter.query.context.execute

/**
 * Turns a field value of one pattern into a query result R. A hidden executor works but its field
 * name is not suggested.
 */
open class FieldExecutor<T, out R>(val pattern: ValuePattern<T>,
                                   val hidden: Boolean = false,
                                   private val executor: (T) -> R) {
    /**
     * Null when the text does not fit the pattern.
     */
    fun execute(value: String): R? {
        val matcher = pattern.matcher(value)
        if (!matcher.matches) return null
        @Suppress("UNCHECKED_CAST")
        return executor(matcher.value as T)
    }
}
