package jetbrains.gap.filter.query.context.execute

/**
 * The executors of one field name. A value is run by every executor whose pattern matches it, and
 * the results are combined with union.
 */
class ExecutableFieldValueContext<R>(private val union: (R, R) -> R) : FieldValueContext<R>(emptySet()) {
    private val executors = ArrayList<FieldExecutor<*, R>>()

    override val patterns: Set<ValuePattern<*>>
        get() = executors.mapTo(LinkedHashSet()) { it.pattern }

    fun addAll(executors: List<FieldExecutor<*, R>>) {
        this.executors.addAll(executors)
    }

    /**
     * Null when no executor accepts the value.
     */
    fun execute(value: String): R? = executors
            .mapNotNull { it.execute(value) }
            .reduceOrNull(union)

    companion object {
        /**
         * Has no executors, so it accepts no value.
         */
        val DUMMY: ExecutableFieldValueContext<Nothing> = ExecutableFieldValueContext { a, _ -> a }
    }
}
