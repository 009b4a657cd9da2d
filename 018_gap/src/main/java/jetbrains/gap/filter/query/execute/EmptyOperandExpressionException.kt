package jetbrains.gap.filter.query.execute

import jetbrains.gap.grammar.FilterParser

/**
 * An operand list that gives no term to execute.
 */
class EmptyOperandExpressionException(val node: FilterParser.OperandExpressionContext)
    : ExecutionException("Empty expression: \"${node.text}\"")
