package jetbrains.gap.filter.query.suggest

import jetbrains.gap.filter.query.FilterQuery
import jetbrains.gap.filter.query.context.execute.ExecutableFieldNameContext
import jetbrains.gap.filter.query.context.execute.ExecutableTupleNameContext
import jetbrains.gap.filter.query.context.execute.FieldExecutor
import jetbrains.gap.filter.query.execute.Words
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The suggestion contexts in effect at a caret of a query being typed. */
class SuggestContextBuilderTest {
    private val fields = ExecutableFieldNameContext<String> { a, _ -> a }.apply {
        putAll(mapOf("state" to listOf(FieldExecutor(Words("Open", "Fixed")) { it })))
    }

    private fun at(query: String, caret: Int) =
            SuggestContextBuilder.buildSuggestContexts(FilterQuery(query, fields, ExecutableTupleNameContext<String>()), caret)

    @Test
    fun valueAfterColonAndOperandAfterAnd() {
        // A valid value may be followed right away by a range or a comma.
        val afterValue = at("state: Open", 11)
        assertTrue(afterValue.toString(), (6 to FieldValueSuggestContext("state")) in afterValue)
        assertTrue(afterValue.toString(), (11 to RangeOperatorSuggestContext("state")) in afterValue)

        // "and" closes what was open before it: only a new expression may follow.
        val afterAnd = at("state: Open and ", 16)
        assertEquals(listOf(ParenSuggestContext, NotOperatorSuggestContext, OperandSuggestContext),
                afterAnd.map { it.second })
    }
}
