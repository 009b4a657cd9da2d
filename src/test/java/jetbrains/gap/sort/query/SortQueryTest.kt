/*
 * Parses comma-separated sort keys into key and direction pairs, and expects a syntax error to
 * cancel the parse and report where it happened.
 */
package jetbrains.gap.sort.query

import org.antlr.v4.runtime.misc.ParseCancellationException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class SortQueryTest {
    @Test
    fun keysInQueryOrderWithTheirDirection() {
        assertEquals(listOf("created" to SortOrder.DESCENDING, "summary" to SortOrder.ASCENDING, "id" to SortOrder.DEFAULT),
                SortQuery.parse("created DESC, summary asc,id").orderBy)
    }

    @Test
    fun firstSyntaxErrorStopsTheParse() {
        val e = assertThrows(ParseCancellationException::class.java) { SortQuery.parse("created desc desc") }
        // Position 13 is the zero-based index of the second desc, the first token that fails to
        // parse.
        assertEquals("Cannot parse sort query \"created desc desc\", error at position 13", e.message)
    }
}
