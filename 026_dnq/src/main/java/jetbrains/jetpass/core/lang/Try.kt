package jetbrains.jetpass.core.lang

/**
 * The outcome of a computation: its value, or the exception it threw.
 */
sealed class Try<out T> {
    class Success<out T>(val value: T) : Try<T>()
    class Failure(val exception: Throwable) : Try<Nothing>()

    companion object {
        /** Runs the block and keeps its value or the exception it threw. */
        inline fun <T> compute(block: () -> T): Try<T> = try {
            Success(block())
        } catch (e: Exception) {
            Failure(e)
        }
    }
}
