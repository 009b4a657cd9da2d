package jetbrains.gap.filter.query.context

/**
 * Names known at one place of a filter query: field names, tuple names, or the fields of one tuple.
 */
interface NameContext {
    /**
     * Whether the name is known; names compare ignoring case.
     */
    fun isValid(name: String): Boolean

    /**
     * The known names that start with prefix (ignoring case), for suggestions; hidden names are left out.
     */
    fun getNameOptions(prefix: String): Iterable<NameOption>
}
