/*
 * Parses a sort-query string into its parse tree and an ordered list of identifier and direction
 * pairs. The parse function makes the lexer and parser log syntax errors at trace level and abort
 * on the first error. A malformed query therefore throws ParseCancellationException instead of
 * producing a partial result.
 */
package jetbrains.gap.sort.query

import jetbrains.gap.grammar.SortLexer
import jetbrains.gap.grammar.SortParser
import jetbrains.gap.parser.PreciseBailErrorStrategy
import jetbrains.gap.parser.SLFErrorListener
import org.antlr.v4.runtime.ANTLRInputStream
import org.antlr.v4.runtime.CommonTokenStream
import org.slf4j.LoggerFactory
import java.io.StringReader

class SortQuery private constructor(val query: String, val tree: SortParser.OrderContext, val orderBy: List<Pair<String, SortOrder>>) {
    companion object {

        val LOG = LoggerFactory.getLogger(SortQuery::class.java)

        fun parse(query: String): SortQuery {
            val input = ANTLRInputStream(StringReader(query))
            val lexer = SortLexer(input)
            // Replaces the default console listener, so lexer errors reach only the trace log.
            lexer.removeErrorListeners()
            lexer.addErrorListener(SLFErrorListener(LOG))
            val tokenStream = CommonTokenStream(lexer)
            val parser = SortParser(tokenStream)
            parser.removeErrorListeners()
            parser.addErrorListener(SLFErrorListener(LOG))
            // The reported position is the zero-based column of the current token within its line.
            parser.errorHandler = PreciseBailErrorStrategy { "Cannot parse sort query \"$query\", error at position ${it.currentToken.charPositionInLine}" }
            val order = parser.order()
            val orderBy = order.orderPairs.map {
                // A pair with neither keyword maps to DEFAULT; a pair carrying DESC maps to
                // DESCENDING. Pairs keep their order from the query.
                val sort = when {
                    it.ASC() != null -> SortOrder.ASCENDING
                    it.DESC() != null -> SortOrder.DESCENDING
                    else -> SortOrder.DEFAULT
                }
                it.Identifier().text to sort
            }
            return SortQuery(query, order, orderBy)
        }
    }
}
