package jetbrains.gap.filter.query

import jetbrains.gap.filter.query.context.FieldNameContext
import jetbrains.gap.filter.query.context.TupleNameContext
import jetbrains.gap.filter.query.context.execute.FieldValueContext
import jetbrains.gap.filter.query.execute.Executor
import jetbrains.gap.grammar.FilterBaseListener
import jetbrains.gap.grammar.FilterLexer
import jetbrains.gap.grammar.FilterParser
import jetbrains.gap.parser.SLFErrorListener
import org.antlr.v4.runtime.ANTLRInputStream
import org.antlr.v4.runtime.CommonTokenStream
import org.antlr.v4.runtime.tree.ParseTreeWalker
import org.slf4j.LoggerFactory
import java.io.StringReader

/**
 * A parsed filter query. Syntax errors do not stop the parse: the tree keeps error nodes, so a
 * query being typed can still be used for suggestions, while Executor refuses to execute it.
 *
 * Once parsed, every field name, tuple name, tuple field name and value in the tree is marked
 * valid or not by the given contexts. Each tuple gets a fresh field context from the tuple name
 * context and is told its fields in order, so a later field is checked against the tuple forms
 * the earlier ones left.
 */
class FilterQuery(val query: String, val fieldNameContext: FieldNameContext, val tupleNameContext: TupleNameContext) {
    val parser: FilterParser
    val tree: FilterParser.FilterContext

    init {
        val lexer = FilterLexer(ANTLRInputStream(StringReader(query)))
        lexer.removeErrorListeners()
        lexer.addErrorListener(SLFErrorListener(LOG))
        parser = FilterParser(CommonTokenStream(lexer))
        parser.removeErrorListeners()
        parser.addErrorListener(SLFErrorListener(LOG))
        tree = parser.filter()
        ParseTreeWalker().walk(Validator(), tree)
    }

    override fun toString() = query

    private inner class Validator : FilterBaseListener() {
        override fun enterField(ctx: FilterParser.FieldContext) {
            val name = ctx.fieldName()?.value ?: return
            ctx.fieldName().valid = fieldNameContext.isValid(name)
            val values = fieldNameContext.getFieldValueContext(name)
            for (value in ctx.values) {
                when (value) {
                    is FilterParser.SingleValueContext -> validate(value.fieldValue(), values)
                    is FilterParser.RangeValueContext -> {
                        validate(value.rangeLeft, values)
                        validate(value.rangeRight, values)
                    }
                }
            }
        }

        override fun enterHashValue(ctx: FilterParser.HashValueContext) {
            validate(ctx.fieldValue(), fieldNameContext.getFieldValueContext(Executor.HASH_FIELD_NAME))
        }

        override fun enterTuple(ctx: FilterParser.TupleContext) {
            val tupleName = ctx.tupleName?.value ?: return
            ctx.tupleName.valid = tupleNameContext.isValid(tupleName)
            val fields = tupleNameContext.getFieldNameContext(tupleName)
            for (field in ctx.fields) {
                val fieldName = field.fieldName()?.value ?: continue
                field.fieldName().valid = fields.isValid(fieldName)
                val fieldValue = field.fieldValue()
                validate(fieldValue, fields.getFieldValueContext(fieldName))
                fieldValue?.value?.let { fields.addField(fieldName, it) }
            }
        }

        private fun validate(fieldValue: FilterParser.FieldValueContext?, values: FieldValueContext<*>) {
            val value = fieldValue?.value ?: return
            fieldValue.valid = values.isValid(value)
        }
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(FilterQuery::class.java)
    }
}
