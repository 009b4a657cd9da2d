package jetbrains.gap.filter.query.execute

/**
 * A filter query that cannot be executed.
 */
open class ExecutionException(message: String) : Exception(message)
