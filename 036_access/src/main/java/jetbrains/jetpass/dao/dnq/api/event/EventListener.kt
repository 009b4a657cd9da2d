package jetbrains.jetpass.dao.dnq.api.event

import java.util.concurrent.atomic.AtomicInteger

/**
 * Listens to the changes of the service's data and records them as events (the audit), for the
 * services that follow the changes.
 */
interface JetPassEventListener {
    /** Starts listening to the store. */
    fun startListen()

    /** Writes the events of the changes seen so far at once, instead of in the background. */
    fun forceChangesSave()
}

/**
 * Whether changes are recorded as events: a bulk change (e.g. an import) may suspend the
 * recording on its thread.
 */
object EventListener {
    private val suspended = ThreadLocal.withInitial { AtomicInteger() }

    /** Stops recording the changes the current thread makes, until [resume]. Calls nest. */
    @JvmStatic
    fun suspend() {
        suspended.get().incrementAndGet()
    }

    @JvmStatic
    fun resume() {
        val count = suspended.get()
        if (count.get() > 0) count.decrementAndGet()
    }

    /** True if the current thread's changes are recorded. */
    @JvmStatic
    val isActive: Boolean get() = suspended.get().get() == 0
}
