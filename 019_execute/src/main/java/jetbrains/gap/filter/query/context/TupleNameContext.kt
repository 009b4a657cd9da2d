package jetbrains.gap.filter.query.context

/**
 * The tuples (subqueries) a filter query may name; each name gives a fresh context for its fields.
 */
interface TupleNameContext : NameContext {
    fun getFieldNameContext(tupleName: String): TupleContext
}
