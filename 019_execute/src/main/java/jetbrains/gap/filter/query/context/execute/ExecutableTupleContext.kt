/*
 * Tracks which tuple executors still fit a subquery as fields are added, for validation and
 * completion, and runs the first executor whose field names and values all match. State holds one
 * instance per executor, and each instance's remaining patterns shrink as addField consumes
 * matching fields. Each addField swaps in a new State built from the instances that survived.
 * execute ignores that state and rechecks a full field list against every executor.
 */
package jetbrains.gap.filter.query.context.execute

import jetbrains.gap.filter.query.context.NameOption
import jetbrains.gap.filter.query.context.TupleContext

class ExecutableTupleContext<R>(private val tupleName: String,
                                val tupleExecutors: List<TupleExecutor<R>>) : TupleContext {

    var state = State(tupleExecutors)

    override fun isValid(name: String) = state.expectedFields.containsKey(name)

    override fun addField(fieldName: String, fieldValue: String) {
        state = state.addField(fieldName, fieldValue)
    }

    override fun getNameOptions(prefix: String): Iterable<NameOption> = state.expectedFields.getNameOptions(prefix)

    @Suppress("UNCHECKED_CAST")
    override fun getFieldValueContext(fieldName: String): FieldValueContext<R> {
        return if (!isValid(fieldName)) {
            FieldValueContext.DUMMY as FieldValueContext<R>
        } else FieldValueContext(state.executorInstances.map { it.patterns[fieldName.toLowerCase()] }
                .filterNotNull().toSet())
    }

    fun execute(fields: List<Pair<String, String>>): R? {
        // match field names (without fields values checks)
        val tupleExecutorsThatMatchFieldNames = tupleExecutors
                .map { tupleExecutor ->
                    val expectedUnmatchedFields = HashMap(tupleExecutor.patterns)
                    // Each actual field removes its pattern from the copy, so a repeated name
                    // finds nothing the second time and yields null.
                    val fieldNameMatches: List<Triple<String, String, ValuePattern<*>>?> = fields.map { actualField ->
                        val pattern = expectedUnmatchedFields.remove(actualField.first.toLowerCase())
                        if (pattern == null)
                            null
                        else Triple(actualField.first, actualField.second, pattern)
                    }
                    // no unmatched field names
                    if (fieldNameMatches.all { it != null } && expectedUnmatchedFields.isEmpty()) {
                        tupleExecutor to fieldNameMatches.filterNotNull()
                    } else null
                }.filterNotNull()

        tupleExecutorsThatMatchFieldNames.forEach { (tupleExecutor, fieldNameMatch) ->
            // check field values
            val matchers: List<Pair<String, ValueMatcher<*>>> = fieldNameMatch.map {
                it.first to it.third.matcher(it.second)
            }
            // no unmatched field values
            if (matchers.all { it.second.matches }) {
                // Executors are tried in list order and the first one whose values all match wins.
                // The map is keyed by field names as the caller spelled them.
                return tupleExecutor.execute(matchers.toMap())
            }
        }
        if (tupleExecutorsThatMatchFieldNames.isNotEmpty()) {
            // field names match but field values don't
            return null
        }
        // Reached only when no executor accepts this exact set of field names.
        throw UnknownTupleFieldsCombinationException(tupleName, fields)
    }

    class State<out R> private constructor(val executorInstances: Sequence<TupleExecutorInstance<R>>) {
        internal constructor(tupleExecutors: List<TupleExecutor<R>>) : this(tupleExecutors.map(::TupleExecutorInstance).asSequence())

        val expectedFields = CaseInsensitiveMap<Any?>("fields")

        /**
         * Only names still left in some instance's patterns are valid next fields, so a consumed
         * field drops out of the next State.
         */
        init {
            executorInstances.forEach { instance ->
                val hidden = instance.tupleExecutor.hidden
                instance.patterns.keys.forEach {
                    expectedFields.put(it, null, hidden)
                }
            }
        }

        fun addField(fieldName: String, fieldValue: String): State<R> {
            val newTupleExecutorInstances = ArrayList<TupleExecutorInstance<R>>()
            for (tupleExecutorInstance in executorInstances) {
                val fieldNameLowercase = fieldName.toLowerCase()
                val pattern = tupleExecutorInstance.patterns[fieldNameLowercase]
                if (pattern != null) {
                    val matcher = pattern.matcher(fieldValue)
                    // The old and new State share the same instances, so removing the pattern and
                    // storing the matcher also changes the State being replaced.
                    if (matcher.matches) {
                        newTupleExecutorInstances.add(tupleExecutorInstance)
                        tupleExecutorInstance.patterns.remove(fieldNameLowercase)
                        tupleExecutorInstance.matchers.put(fieldNameLowercase, matcher)
                    }
                }
            }
            // If the field fits no instance, the current State is kept unchanged rather than
            // emptied.
            return if (newTupleExecutorInstances.isNotEmpty()) {
                return State(newTupleExecutorInstances.asSequence())
            } else {
                this
            }
        }
    }

    class TupleExecutorInstance<out R>(val tupleExecutor: TupleExecutor<R>) {
        val patterns = HashMap(tupleExecutor.patterns)
        val matchers = HashMap<String, ValueMatcher<*>>(tupleExecutor.patterns.size)
    }
}
