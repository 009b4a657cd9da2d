package jetbrains.gap.filter.query.context.execute

/**
 * Executes one tuple form, "name(field: value, ...)", with exactly the fields of patterns. Field
 * names compare ignoring case, so the keys are kept lower-cased.
 */
open class TupleExecutor<out R>(patterns: Map<String, ValuePattern<*>>,
                                val hidden: Boolean = false,
                                private val executor: (Map<String, ValueMatcher<*>>) -> R) {
    val patterns: Map<String, ValuePattern<*>> = patterns.mapKeys { it.key.toLowerCase() }

    /**
     * matchers holds one matching matcher per field of patterns; its keys are lower-cased before
     * the executor sees them.
     */
    fun execute(matchers: Map<String, ValueMatcher<*>>): R = executor(matchers.mapKeys { it.key.toLowerCase() })
}
