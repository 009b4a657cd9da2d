/*
 * Registers field executors under case-insensitive names and gives one value context per field,
 * merging executors that share a name. Unknown names get a shared placeholder context.
 */
package jetbrains.gap.filter.query.context.execute

import jetbrains.gap.filter.query.context.FieldNameContext
import jetbrains.gap.filter.query.context.NameOption

internal class ExecutableFieldNameContext<R>(private val union: (R, R) -> R) : FieldNameContext {

    private val valueContexts = CaseInsensitiveMap<ExecutableFieldValueContext<R>>("fields")

    fun putAll(fieldExecutors: Map<String, List<FieldExecutor<*, R>>>) {
        fieldExecutors.forEach { (name, executors) ->
            val valueContext =
                valueContexts[name] ?: ExecutableFieldValueContext(union).let {
                    // Hidden is decided only when a name is first registered. It is true only if
                    // every executor in that first list is hidden, which also holds for an empty
                    // list, and later putAll calls never change it.
                    val hidden = executors.all(FieldExecutor<*, *>::hidden)
                    valueContexts.put(name, it, hidden)
                    it
                }
            valueContext.addAll(executors)
        }
    }

    override fun isValid(name: String) = valueContexts.containsKey(name)

    override fun getNameOptions(prefix: String): Iterable<NameOption> = valueContexts.getNameOptions(prefix)

    @Suppress("UNCHECKED_CAST")
    override fun getFieldValueContext(fieldName: String): ExecutableFieldValueContext<R> =
        valueContexts[fieldName] ?: ExecutableFieldValueContext.DUMMY as ExecutableFieldValueContext<R>
}
