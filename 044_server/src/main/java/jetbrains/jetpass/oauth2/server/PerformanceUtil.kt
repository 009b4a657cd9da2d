package jetbrains.jetpass.oauth2.server

import java.util.concurrent.TimeUnit

/**
 * Runs [body] and reports how long it took, in [unit], through [log] as
 * "<action> took <n> <unit>", also when it throws.
 */
inline fun <T> measurePerformance(action: String, log: (String) -> Unit, unit: TimeUnit, body: () -> T): T {
    val start = System.nanoTime()
    try {
        return body()
    } finally {
        val elapsed = unit.convert(System.nanoTime() - start, TimeUnit.NANOSECONDS)
        log("$action took $elapsed ${unit.name.toLowerCase()}")
    }
}
