/*
 * Maps subquery names, case-insensitively, to lists of tuple executors and creates a fresh tuple
 * context for a chosen name.
 */
package jetbrains.gap.filter.query.context.execute

import jetbrains.gap.filter.query.context.NameOption
import jetbrains.gap.filter.query.context.TupleNameContext

class ExecutableTupleNameContext<R> : TupleNameContext {
    private val tupleExecutors = CaseInsensitiveMap<MutableList<TupleExecutor<R>>>("subqueries")

    fun putAll(tupleExecutors: Map<String, List<TupleExecutor<R>>>) {
        tupleExecutors.forEach { (key, value) ->
            val currentCases = this.tupleExecutors[key] ?: ArrayList<TupleExecutor<R>>(value.size).also {
                this.tupleExecutors.put(key, it)
            }
            currentCases.addAll(value)
        }
    }

    override fun isValid(name: String) = tupleExecutors.containsKey(name)

    override fun getNameOptions(prefix: String): Iterable<NameOption> = tupleExecutors.getNameOptions(prefix)

    /**
     * An unknown name gets a context with no executors, so no field is valid and execute always
     * throws.
     */
    override fun getFieldNameContext(tupleName: String) = ExecutableTupleContext(tupleName, tupleExecutors[tupleName]
            ?: emptyList())
}
