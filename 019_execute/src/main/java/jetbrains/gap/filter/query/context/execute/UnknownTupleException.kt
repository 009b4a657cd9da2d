package jetbrains.gap.filter.query.context.execute

import jetbrains.gap.filter.query.execute.ExecutionException

/**
 * A tuple (subquery) name that no executor knows.
 */
class UnknownTupleException(val tupleName: String) : ExecutionException("Unknown subquery: $tupleName")
