/*
 * Works out which suggestion contexts apply at a caret offset in a filter query by walking the
 * query's ANTLR parse tree. Each rule's enter callback computes character offsets just past key
 * tokens and registers contexts there through openContext, while visitTerminal marks offsets where
 * every earlier context ends through closeAllContexts. buildSuggestContexts implements both
 * callbacks as writes into per-offset arrays and seeds offset 0 with expression contexts. It then
 * scans offsets left to right, collecting contexts and dropping them at each stop, until it
 * reaches the caret.
 */
package jetbrains.gap.filter.query.suggest

import jetbrains.gap.filter.query.FilterQuery
import jetbrains.gap.grammar.FilterBaseListener
import jetbrains.gap.grammar.FilterParser.*
import org.antlr.v4.runtime.ParserRuleContext
import org.antlr.v4.runtime.Token
import org.antlr.v4.runtime.TokenStream
import org.antlr.v4.runtime.tree.ParseTreeWalker
import org.antlr.v4.runtime.tree.TerminalNode
import org.slf4j.LoggerFactory

abstract internal class SuggestContextBuilder protected constructor(val tokenStream: TokenStream) : FilterBaseListener() {
    companion object {
        val LOG = LoggerFactory.getLogger(SuggestContextBuilder::class.java)

        /**
         * Returns each context still open at the caret, paired with the offset where it was
         * opened. A caret past the end of the query, or a negative one, is treated as the query's
         * end, because the scan only stops at the caret or at queryLength.
         */
        fun buildSuggestContexts(fieldQuery: FilterQuery, caret: Int): List<Pair<Int, SuggestContext>> {
            val queryLength = fieldQuery.query.length
            // Offsets run from 0 to queryLength inclusive, so a caret at the very end gets its own
            // slot. An offset of stopIndex + 2 is only produced when a following token exists, so
            // it stays within range.
            val contexts = arrayOfNulls<MutableList<SuggestContext>>(queryLength + 1)
            val stops = BooleanArray(queryLength + 1)
            val suggestContextBuilder = object : SuggestContextBuilder(fieldQuery.parser.tokenStream) {
                override fun openContext(caret: Int, context: SuggestContext) {
                    // Lists are created lazily because most offsets never receive a context.
                    var list = contexts[caret]
                    if (list == null) {
                        list = ArrayList<SuggestContext>(1)
                        contexts[caret] = list
                    }
                    list.add(context)
                }

                override fun closeAllContexts(caret: Int) {
                    stops[caret] = true
                }
            }
            val walker = ParseTreeWalker()
            // Seeds offset 0 with paren, not and operand, so an empty query or a caret at the
            // start still gets expression suggestions.
            suggestContextBuilder.expr(0)
            walker.walk(suggestContextBuilder, fieldQuery.tree)

            val currentContexts = ArrayList<Pair<Int, SuggestContext>>()
            for (i in 0..queryLength) {
                val ctxs = contexts[i]
                // The stop is applied before the same offset's contexts are added, so those
                // contexts survive it. For example, "(" at index 0 closes contexts at 1, and
                // enterParenExpression opens expression contexts at 1; at i = 1 the list is
                // cleared and then refilled with them.
                if (stops[i]) {
                    currentContexts.clear()
                }
                if (ctxs != null && ctxs.isNotEmpty()) {
                    currentContexts.addAll(ctxs.map { i to it })
                }
                if (LOG.isTraceEnabled) {
                    LOG.trace("«${fieldQuery.query.substring(0, i)}|${fieldQuery.query.substring(i)}» — ${currentContexts.map { "${it.first}:${it.second}" }.joinToString(", ")}")
                }

                // The break comes after processing, so contexts opened exactly at the caret are
                // included.
                if (i == caret || i == queryLength) break
            }
            return currentContexts
        }
    }

    abstract fun openContext(caret: Int, context: SuggestContext)
    abstract fun closeAllContexts(caret: Int)

    override fun enterNotExpression(ctx: NotExpressionContext) {
        after(ctx.NOT(), true) {
            paren(it)
            operand(it)
        }
    }

    override fun enterAndExpression(ctx: AndExpressionContext) {
        after(ctx.AND(), true) {
            expr(it)
        }
    }

    override fun enterOrExpression(ctx: OrExpressionContext) {
        after(ctx.OR(), true) {
            expr(it)
        }
    }

    override fun enterParenExpression(ctx: ParenExpressionContext) {
        after(ctx.LPAREN(), false) {
            expr(it)
        }
        after(ctx.RPAREN(), true) {
            binary(it)
        }
    }

    override fun enterField(ctx: FieldContext) {
        after(ctx.COLON(), false) {
            openContext(it, FieldValueSuggestContext(ctx.fieldName().value ?: ""))
        }
        for (comma in ctx.COMMA()) {
            after(comma, false) {
                openContext(it, FieldValueSuggestContext(ctx.fieldName().value ?: ""))
            }
        }
    }

    override fun enterHashValue(ctx: HashValueContext) {
        after(ctx.HASH(), false) {
            openContext(it, HashValueSuggestContext())
        }
        after(ctx.fieldValue(), true) {
            binary(it)
            operand(it)
        }
    }

    override fun enterSingleValue(ctx: SingleValueContext) {
        val fieldName = (ctx.parent as? FieldContext)?.fieldName()?.value ?: ""

        // A value that is not yet finished gets range and comma suggestions right after its last
        // character. A finished value only gets them after a space. Binary operators and operands
        // always require a space.
        after(ctx.fieldValue(), !isComplexOrValid(ctx.fieldValue())) {
            range(it, fieldName)
            comma(it)
        }
        after(ctx.fieldValue(), true) {
            binary(it)
            operand(it)
        }
    }

    override fun enterRangeValue(ctx: RangeValueContext) {
        val fieldName = (ctx.parent as? FieldContext)?.fieldName()?.value ?: ""

        after(ctx.rangeLeft, !isComplexOrValid(ctx.rangeLeft)) {
            range(it, fieldName)
            comma(it)
        }
        after(ctx.rangeLeft, true) {
            binary(it)
            operand(it)
        }

        // Suggestions for the right side of a range are only offered when the range belongs to a
        // field, because the field name is needed.
        ctx.getParent()?.let { parent ->
            if (parent is FieldContext) {
                after(ctx.RANGE(), false) {
                    openContext(it, FieldValueSuggestContext(parent.fieldName().value ?: ""))
                }
            }
        }

        after(ctx.rangeRight, !isComplexOrValid(ctx.rangeRight)) {
            comma(it)
        }
        after(ctx.rangeRight, true) {
            binary(it)
            operand(it)
        }
    }

    override fun enterTupleField(ctx: TupleFieldContext) {
        val tupleContext = ctx.parent as? TupleContext
        val tupleName = tupleContext?.tupleName?.value ?: ""
        val fieldName = ctx.fieldName().value ?: ""

        after(ctx.COLON(), false) {
            openContext(it, TupleFieldValueSuggestContext(tupleName, fieldName))
        }
        after(ctx.fieldValue(), !isComplexOrValid(ctx.fieldValue())) {
            // A comma suggestion is only possible inside an actual tuple, since it needs the
            // TupleContext.
            if (tupleContext != null) openContext(it, TupleFieldCommaSuggestContext(tupleContext, tupleName))
        }
    }

    override fun enterTuple(ctx: TupleContext) {
        val fieldNameSuggest = TupleFieldNameSuggestContext(ctx, ctx.tupleName.value)

        after(ctx.LPAREN(), false) {
            openContext(it, fieldNameSuggest)
        }
        for (comma in ctx.COMMA()) {
            after(comma, false) {
                openContext(it, fieldNameSuggest)
            }
        }
        after(ctx.RPAREN(), true) {
            binary(it)
            operand(it)
        }
    }

    override fun enterPhrase(ctx: PhraseContext) {
        after(ctx.StringLiteral(), true) {
            binary(it)
            operand(it)
        }
    }

    override fun enterText(ctx: TextContext) {
        after(ctx.Text(), true) {
            binary(it)
            operand(it)
        }
    }

    override fun visitTerminal(node: TerminalNode) {
        when (node.symbol.type) {
            // These tokens end a syntactic unit, so suggestions opened before them stop applying
            // just past their last character.
            StringLiteral, NOT, LPAREN, RPAREN, AND, OR -> {
                closeAllContexts(node.symbol.stopIndex + 1)
            }
            Range -> {
                // A Range token only closes contexts when its text ends with '}'; otherwise
                // earlier contexts stay open.
                if (!node.symbol.text.endsWith('}')) return
                closeAllContexts(node.symbol.stopIndex + 1)
            }
        }
    }

    /**
     * True when at least one character separates this token from the next one. For example, a
     * token ending at 4 and the next starting at 6 gives a gap of 2, so the result is true. The
     * last token in the stream gives false.
     */
    private fun isFollowedBySpace(token: Token): Boolean {
        val tokenIndex = token.tokenIndex
        return if (tokenIndex in 0 until tokenStream.size() - 1)
            tokenStream[tokenIndex + 1].startIndex - tokenStream[tokenIndex].stopIndex > 1
        else
            false
    }

    fun not(caret: Int) {
        openContext(caret, NotOperatorSuggestContext)
    }

    fun operand(caret: Int) {
        openContext(caret, OperandSuggestContext)
    }

    /**
     * Registers the contexts valid where a new expression may start: a parenthesis, "not", or an
     * operand.
     */
    fun expr(caret: Int) {
        paren(caret)

        // caret left of "not"
        not(caret)

        // caret between "not" and operand
        // caret right of operand
        operand(caret)
    }

    fun binary(caret: Int) {
        openContext(caret, OrSuggestContext)
        openContext(caret, AndSuggestContext)
    }

    fun comma(caret: Int) {
        openContext(caret, CommaOperatorSuggestContext())
    }

    fun paren(caret: Int) {
        openContext(caret, ParenSuggestContext)
    }

    fun range(caret: Int, fieldName: String) {
        openContext(caret, RangeOperatorSuggestContext(fieldName))
    }

    /**
     * Opens contexts directly after the token (stopIndex + 1) or, when a space is required, one
     * character further. For example, AND spanning 2..4 followed by a space gives caret 6. Without
     * a following space, nothing is opened.
     */
    private fun after(ctx: TerminalNode?, spaceRequired: Boolean, open: (caret: Int) -> Unit) {
        if (ctx == null) return
        if (spaceRequired && !isFollowedBySpace(ctx.symbol)) return
        open(ctx.symbol.stopIndex + (if (spaceRequired) 2 else 1))
    }

    /**
     * Same as the terminal variant, but uses the rule's last token. Rules with no children have no
     * usable stop token and are skipped.
     */
    private fun after(ctx: ParserRuleContext?, spaceRequired: Boolean, open: (caret: Int) -> Unit) {
        if (ctx == null || ctx.childCount <= 0) return
        if (spaceRequired && !isFollowedBySpace(ctx.stop)) return
        open(ctx.stop.stopIndex + (if (spaceRequired) 2 else 1))
    }

    /**
     * Treats a value as complete if it is flagged valid, or if it is a single StringLiteral ending
     * in a quote or a single Range ending in '}'. A null or multi-token invalid value counts as
     * incomplete.
     */
    private fun isComplexOrValid(ctx: FieldValueContext?): Boolean = when {
        ctx == null -> false
        ctx.valid -> true
        ctx.start == ctx.stop -> when (ctx.start.type) {
            StringLiteral -> ctx.start.text.endsWith('\"')
            Range -> ctx.start.text.endsWith('}')
            else -> false
        }
        else -> false
    }
}
