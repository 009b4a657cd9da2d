package jetbrains.jetpass.userManagement.persistence.migration

import mu.KLogging

/** Helpers for the migrations. */
object RefactoringUtil : KLogging() {
    /**
     * Runs [action] on every item [items] gives and logs [message] (a format with one %d) with the
     * number of items processed.
     */
    @JvmStatic
    fun <T> doUnit(items: () -> Iterable<T>, action: (T) -> Unit, message: String): Int {
        var count = 0
        for (item in items()) {
            action(item)
            count++
        }
        logger.info { String.format(message, count) }
        return count
    }
}
