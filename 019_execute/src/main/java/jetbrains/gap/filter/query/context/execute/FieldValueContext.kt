package jetbrains.gap.filter.query.context.execute

/**
 * The value patterns accepted at one place of a query; a value is valid when any of them matches it.
 */
open class FieldValueContext<out R>(patterns: Set<ValuePattern<*>>) {
    open val patterns: Set<ValuePattern<*>> = patterns

    fun isValid(value: String): Boolean = patterns.any { it.matcher(value).matches }

    companion object {
        /**
         * Accepts no value; used for unknown names.
         */
        val DUMMY: FieldValueContext<Nothing> = FieldValueContext(emptySet())
    }
}
