package jetbrains.gap.filter.query.execute

import jetbrains.gap.grammar.FilterParser

/**
 * A field value of a kind the executor does not handle (neither a single value nor a range).
 */
class UnknownFieldValueTypeException(val node: FilterParser.ValueSpecContext)
    : ExecutionException("Unknown field value type ${node.javaClass.simpleName}: \"${node.text}\"")
