package jetbrains.gap.filter.query.context.execute

import jetbrains.gap.filter.query.execute.ExecutionException

/**
 * No executor of the tuple takes exactly these field names.
 */
class UnknownTupleFieldsCombinationException(val tupleName: String, val fields: List<Pair<String, String>>)
    : ExecutionException("Unknown combination of fields for subquery $tupleName: ${fields.joinToString(", ") { "${it.first}: ${it.second}" }}")
