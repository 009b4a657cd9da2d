/*
 * Provides a JMX-managed table that maps request path prefixes to query timeouts in milliseconds,
 * which the cancelling policy provider reads. It also has a kickAll operation that stamps the
 * shared stopTheWorld time.
 */
package jetbrains.charisma.maintenance

import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

import jetbrains.charisma.main.LocalScoped

import org.springframework.jmx.export.annotation.ManagedOperation
import org.springframework.jmx.export.annotation.ManagedResource
import org.springframework.stereotype.Component

@LocalScoped
@ManagedResource
@Component("QueryCancelling")
class QueryCancellingPolicySettings {
    /**
     * Filled only in dynamic mode; otherwise it is an immutable empty map, so addCustomization
     * throws UnsupportedOperationException.
     */
    internal val state: MutableMap<String, Long> = if (QueryCancellingPolicyProviderImpl.ENABLE_DYNAMIC) ConcurrentHashMap<String, Long>().apply {
            put("/issue", 15 * 1000L)
            put("/search", 25 * 1000L)
            put("/issues", 25 * 1000L)
            put("/_events", 15 * 1000L)
            put("/api", 30 * 1000L)
            put("/rest", 30 * 1000L)
    } else Collections.emptyMap()

    @ManagedOperation
    fun listCustomizations() = state.entries.sortedBy { it.key }.fold("Customizations:") { acc, (key, value) -> "$acc\n$key -> $value" }

    @ManagedOperation
    fun addCustomization(key: String, value: Float) {
        // The value is given in seconds, so 2.5 becomes 2500 ms.
        state[key] = (value * 1000).toLong()
    }

    @ManagedOperation
    fun removeCustomization(key: String) {
        state.remove(key)
    }

    @ManagedOperation
    fun kickAll() {
        stopTheWorld = System.currentTimeMillis()
    }

}
