/*
 * Walks a parsed filter tree and folds it into one result of type T, leaving the meaning of not,
 * and, or, field matches, hash values, text and tuples to subclasses. execute first runs a
 * validator over the tree and visits it only if that passes. Boolean nodes visit their children
 * and combine the results with the abstract operators. In an operand expression, field, tuple and
 * hash operands are collected under lowercased group keys, so values in the same group are ORed
 * and distinct groups are ANDed. Loose words become a single text query, and each phrase becomes
 * its own query.
 */
package jetbrains.gap.filter.query.execute

import jetbrains.gap.filter.query.FilterQuery
import jetbrains.gap.filter.query.context.execute.UnknownTupleException
import jetbrains.gap.filter.query.context.execute.UnknownTupleFieldsCombinationException
import jetbrains.gap.grammar.FilterBaseVisitor
import jetbrains.gap.grammar.FilterParser.*
import org.antlr.v4.runtime.ParserRuleContext
import org.antlr.v4.runtime.tree.ErrorNode
import org.antlr.v4.runtime.tree.RuleNode

abstract class Executor<T>: FilterBaseVisitor<T>() {
    override fun visitFilter(ctx: FilterContext): T {
        return ctx.expr().accept(this)
    }

    override fun visitNotExpression(ctx: NotExpressionContext): T {
        val operand = ctx.expr().accept(this)
        return not(operand)
    }

    override fun visitAndExpression(ctx: AndExpressionContext): T {
        val left = ctx.expr(0).accept(this)
        val right = ctx.expr(1).accept(this)
        return and(left, right)
    }

    override fun visitOrExpression(ctx: OrExpressionContext): T {
        val left = ctx.expr(0).accept(this)
        val right = ctx.expr(1).accept(this)
        return or(left, right)
    }

    override fun visitParenExpression(ctx: ParenExpressionContext): T {
        return ctx.expr().accept(this)
    }

    override fun visitOperandExpression(ctx: OperandExpressionContext): T {
        // LinkedHashMap keeps groups in first-seen order, so the AND chain follows the order of
        // the query.
        val fieldValues = LinkedHashMap<String, T>()
        val texts = mutableListOf<String>()
        val phrases = mutableListOf<String>()
        for (operand in ctx.operands) {
            when (operand) {
                is FieldOperandContext -> field(fieldValues, operand)
                is TupleOperandContext -> tuple(fieldValues, operand)
                is HashOperandContext -> hashValue(fieldValues, operand)
                is PhraseOperandContext -> phrases += operand.phrase().value
                is TextOperandContext -> texts += operand.text().value
                else -> throw UnknownOperandTypeException(operand)
            }
        }
        val aggregated = mutableListOf<T>()
        if (fieldValues.isNotEmpty()) {
            // Example: a:1 a:2 b:3 gives and(or(field(a,1), field(a,2)), field(b,3)).
            aggregated += fieldValues.values.reduce { a, b -> and(a, b) }
        }
        if (texts.isNotEmpty()) {
            // All loose words form one non-phrase text query, joined with single spaces.
            aggregated += text(texts.joinToString(" "), phrase = false)
        }
        if (phrases.isNotEmpty()) {
            // Each phrase is matched on its own, and all of them must match.
            aggregated += phrases.map { text(it, phrase = true) }.reduce { a, b -> and(a, b) }
        }
        // Every recognized operand adds to one of the three collections, so this is reached only
        // when there are no operands.
        if (aggregated.isEmpty()) {
            throw EmptyOperandExpressionException(ctx)
        }
        return aggregated.reduce { a, b -> and(a, b) }
    }

    private fun tuple(map: LinkedHashMap<String, T>, ctx: TupleOperandContext) {
        val name = ctx.tuple().tupleName.value
        // The name is read before the validity check so the exception can report it.
        if(!ctx.tuple().tupleName.valid) {
            throw UnknownTupleException(name)
        }
        val fields = ctx.tuple().fields.map {
            // A missing name or value becomes an empty string so the full pair list can still go
            // into the exception.
            val fieldName = it.fieldName()?.value ?: ""
            val fieldValue = it.fieldValue()?.value ?: ""
            fieldName to fieldValue
        }
        // Any field whose name is absent or not valid rejects the whole tuple.
        if(ctx.tuple().fields.any {it.fieldName()?.valid != true}) {
            throw UnknownTupleFieldsCombinationException(name, fields)
        }
        val group = group(name, fields)
        map.or(group, tuple(name, fields))
    }

    private fun field(map: LinkedHashMap<String, T>, ctx: FieldOperandContext) {
        val name = ctx.field().fieldName().value
        for (value in ctx.field().values) {
            when (value) {
                is SingleValueContext -> {
                    val fieldValue = value.fieldValue().value
                    val group = group(name, fieldValue)
                    // Each value is merged on its own; status:open,closed ORs two field results
                    // under the group "status".
                    map.or(group, field(name, fieldValue))
                }
                is RangeValueContext -> {
                    val from = value.rangeLeft.value
                    val to = value.rangeRight.value
                    // A range uses the grouping of its lower bound, so it is ORed with single
                    // values of the same field.
                    val group = group(name, from, to)
                    map.or(group, range(name, from, to))
                }
                else -> throw UnknownFieldValueTypeException(value)
            }
        }
    }

    private fun hashValue(map: LinkedHashMap<String, T>, ctx: HashOperandContext) {
        val value = ctx.hashValue().fieldValue().value
        val group = group(HASH_FIELD_NAME, value)
        map.or(group, hashValue(value))
    }
    // Values of the same (case-insensitive) group are combined with or
    private fun LinkedHashMap<String, T>.or(group: String, t: T) {
        // Lowercasing means "Status" and "status" fall into one OR group.
        val n = group.toLowerCase()
        this[n] = if (n in this) or(this.getValue(n), t) else t
    }

    /**
     * Flag and hash groups include the value, so is:a is:b become two groups and are ANDed, while
     * other fields group by name alone and are ORed.
     */
    protected open fun group(fieldName: String, fieldValue: String) =
        if (FLAG_FIELD_NAME.equals(fieldName, true) || HASH_FIELD_NAME.equals(fieldName, true)) "$fieldName:$fieldValue"
        else fieldName
    protected open fun group(fieldName: String, from: String, to: String) = group(fieldName, from)
    protected open fun group(tupleName: String, fields: List<Pair<String, String>>) = tupleName

    protected abstract fun not(operand: T): T
    protected abstract fun and(left: T, right: T): T
    protected abstract fun or(left: T, right: T): T
    protected abstract fun field(name: String, value: String): T
    protected abstract fun hashValue(value: String): T
    /**
     * By default this matches either endpoint only; the method is open for other range meanings.
     */
    protected open fun range(name: String, from: String, to: String) = or(field(name, from), field(name, to))
    protected abstract fun text(value: String, phrase: Boolean): T
    protected abstract fun tuple(name: String, fields: List<Pair<String, String>>): T

    @Throws(ExecutionException::class)
    fun execute(filterQuery: FilterQuery): T {
        // Otherwise InvalidQueryException is thrown with the root node of the tree.
        if (isValidForExecution(filterQuery)) {
            return filterQuery.tree.accept(this)
        }
        throw InvalidQueryException(filterQuery.tree)
    }

    protected open fun isValidForExecution(filterQuery: FilterQuery): Boolean {
        val commonValidator: FilterBaseVisitor<Boolean> = object: FilterBaseVisitor<Boolean>() {
            // Results start true and are combined with AND, and shouldVisitNextChild stops at the
            // first false. Any error node, or any rule with a recorded parse exception, makes the
            // whole query invalid.
            override fun aggregateResult(aggregate: Boolean, nextResult: Boolean): Boolean {
                return aggregate && nextResult
            }
            override fun defaultResult() = true
            override fun shouldVisitNextChild(node: RuleNode, currentResult: Boolean): Boolean {
                return currentResult
            }

            override fun visitErrorNode(node: ErrorNode) = false

            override fun visitChildren(node: RuleNode): Boolean {
                val context = node as? ParserRuleContext
                val hasException = context?.exception != null
                return if (!hasException) super.visitChildren(node) else false
            }
        }
        return filterQuery.tree.accept(commonValidator)
    }

    companion object {
        /**
         * group compares these names without regard to case.
         */
        val FLAG_FIELD_NAME = "is"
        val HASH_FIELD_NAME = "#"
    }
}
