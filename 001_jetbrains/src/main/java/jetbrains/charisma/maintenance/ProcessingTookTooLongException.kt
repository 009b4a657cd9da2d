package jetbrains.charisma.maintenance

/**
 * Cancels a query that ran past the time its request or report may take.
 */
class ProcessingTookTooLongException : RuntimeException("Processing took too long and was cancelled")
