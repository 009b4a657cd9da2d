/*
 * Signals a filter query rejected before execution, keeping its root node.
 */
package jetbrains.gap.filter.query.execute

import jetbrains.gap.grammar.FilterParser

class InvalidQueryException(val node: FilterParser.FilterContext): ExecutionException("Query is invalid")
