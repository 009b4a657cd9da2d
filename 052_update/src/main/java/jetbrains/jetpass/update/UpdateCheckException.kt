/*
 * Failure raised during an update check; the checker logs it and reports a failure.
 */
package jetbrains.jetpass.update

class UpdateCheckException(message: String, cause: Throwable? = null) : Exception(message, cause)
