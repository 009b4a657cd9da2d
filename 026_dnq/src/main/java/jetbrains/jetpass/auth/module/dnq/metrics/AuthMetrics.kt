package jetbrains.jetpass.auth.module.dnq.metrics

import java.util.concurrent.atomic.AtomicLong

/**
 * Counters of how the service is logged in to.
 */
open class AuthMetrics {
    private val permanentTokenClientsUsage = AtomicLong()

    /** Counts a request of a client that authenticated with a permanent token. */
    fun incPermanentTokenClientsUsage() {
        permanentTokenClientsUsage.incrementAndGet()
    }

    /** How many requests authenticated with a permanent token since the start. */
    val permanentTokenClientsUsageCount: Long get() = permanentTokenClientsUsage.get()
}
