package jetbrains.gap.filter.query

import jetbrains.gap.filter.query.context.FieldNameContext
import jetbrains.gap.filter.query.context.TupleNameContext
import jetbrains.gap.grammar.FilterLexer
import jetbrains.gap.grammar.FilterParser
import jetbrains.gap.parser.SLFErrorListener
import org.antlr.v4.runtime.ANTLRInputStream
import org.antlr.v4.runtime.CommonTokenStream
import org.slf4j.LoggerFactory
import java.io.StringReader

/**
 * A parsed filter query. Names and values are checked against the given contexts while parsing.
 * Syntax errors do not stop the parse: the tree keeps error nodes, so a query being typed can still
 * be used for suggestions, while Executor refuses to execute it.
 */
class FilterQuery(val query: String, fieldNameContext: FieldNameContext, tupleNameContext: TupleNameContext) {
    val parser: FilterParser
    val tree: FilterParser.FilterContext

    init {
        val lexer = FilterLexer(ANTLRInputStream(StringReader(query)))
        lexer.removeErrorListeners()
        lexer.addErrorListener(SLFErrorListener(LOG))
        parser = FilterParser(CommonTokenStream(lexer))
        parser.removeErrorListeners()
        parser.addErrorListener(SLFErrorListener(LOG))
        parser.fieldNameContext = fieldNameContext
        parser.tupleNameContext = tupleNameContext
        tree = parser.filter()
    }

    override fun toString() = query

    companion object {
        private val LOG = LoggerFactory.getLogger(FilterQuery::class.java)
    }
}
