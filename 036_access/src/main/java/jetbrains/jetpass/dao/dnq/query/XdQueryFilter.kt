package jetbrains.jetpass.dao.dnq.query

import jetbrains.gap.filter.query.FilterQuery
import jetbrains.gap.filter.query.context.execute.ExecutableFieldNameContext
import jetbrains.gap.filter.query.context.execute.ExecutableTupleNameContext
import jetbrains.gap.filter.query.context.execute.FieldExecutor
import jetbrains.gap.filter.query.context.execute.TupleExecutor
import jetbrains.gap.filter.query.execute.ExecutionException
import jetbrains.gap.filter.query.execute.Executor
import jetbrains.jetpass.dao.dnq.query.value.QValue
import jetbrains.jetpass.dao.query.parser.QueryExecuteException
import kotlinx.dnq.XdEntity

/**
 * Runs queries of the service's search language over the entities of one type: each field
 * (`name: value`) and tuple (`name(field: value, ...)`) gives the entities it names, `not`, `and`
 * and `or` combine them, and free text matches the [textOf] the entities (their names).
 */
class XdQueryFilter<XD : XdEntity>(
        private val all: () -> Sequence<XD>,
        private val textOf: (XD) -> String,
        fields: Map<String, (String) -> Sequence<XD>>,
        tuples: Map<String, Pair<List<String>, (Map<String, String>) -> Sequence<XD>>> = emptyMap()
) {
    private val fieldContext = ExecutableFieldNameContext<Set<XD>> { a, b -> a + b }.apply {
        putAll(fields.mapValues { (_, find) -> listOf(FieldExecutor(QValue.value) { value: String -> find(value).toSet() }) })
    }

    private val tupleContext = ExecutableTupleNameContext<Set<XD>>().apply {
        putAll(tuples.mapValues { (_, tuple) ->
            listOf(TupleExecutor(tuple.first.associateWith { QValue.value }) { matchers ->
                tuple.second(matchers.mapValues { it.value.value as String }).toSet()
            })
        })
    }

    private val executor = object : Executor<Set<XD>>() {
        override fun not(operand: Set<XD>): Set<XD> = all().filterNot { it in operand }.toSet()

        override fun and(left: Set<XD>, right: Set<XD>): Set<XD> = left intersect right

        override fun or(left: Set<XD>, right: Set<XD>): Set<XD> = left + right

        override fun field(name: String, value: String): Set<XD> =
                fieldContext.getFieldValueContext(name).execute(value) ?: throw QueryExecuteException("Unknown field $name")

        override fun hashValue(value: String): Set<XD> = throw QueryExecuteException("Unknown value #$value")

        override fun text(value: String, phrase: Boolean): Set<XD> =
                all().filter { textOf(it).contains(value, ignoreCase = true) }.toSet()

        override fun tuple(name: String, fields: List<Pair<String, String>>): Set<XD> =
                tupleContext.getFieldNameContext(name).execute(fields) ?: emptySet()
    }

    /** The entities the query names; a query that does not parse or names unknown fields is refused. */
    fun execute(query: String): Set<XD> = try {
        executor.execute(FilterQuery(query, fieldContext, tupleContext))
    } catch (e: ExecutionException) {
        throw QueryExecuteException(e.message, e)
    }
}
