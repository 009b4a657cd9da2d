package jetbrains.gap.filter.query.execute

import jetbrains.gap.grammar.FilterParser

/**
 * An operand of a kind the executor does not handle.
 */
class UnknownOperandTypeException(val node: FilterParser.OperandContext)
    : ExecutionException("Unknown operand type ${node.javaClass.simpleName}: \"${node.text}\"")
