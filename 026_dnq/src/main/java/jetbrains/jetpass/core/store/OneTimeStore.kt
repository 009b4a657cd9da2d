package jetbrains.jetpass.core.store

import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * Keeps values for a short while under random keys: [put] gives the key, [get] returns the value
 * once and forgets it. Values not taken within [timeToLiveMillis] are dropped.
 */
open class OneTimeStore<T : Any> @JvmOverloads constructor(
        private val timeToLiveMillis: Long = TimeUnit.MINUTES.toMillis(10)
) {
    private class Item<T>(val value: T, val expires: Long)

    private val items = ConcurrentHashMap<String, Item<T>>()

    /** Stores the value and returns its new key. */
    fun put(value: T): String {
        removeExpired()
        while (true) {
            val key = newKey()
            if (items.putIfAbsent(key, Item(value, System.currentTimeMillis() + timeToLiveMillis)) == null) {
                return key
            }
        }
    }

    /** The value stored under the key, removed from the store; null if unknown or expired. */
    fun get(key: String): T? {
        val item = items.remove(key) ?: return null
        return if (item.expires < System.currentTimeMillis()) null else item.value
    }

    private fun removeExpired() {
        val now = System.currentTimeMillis()
        items.entries.removeIf { it.value.expires < now }
    }

    private fun newKey(): String {
        val bytes = ByteArray(KEY_BYTES)
        random.nextBytes(bytes)
        return bytes.joinToString("") { String.format("%02x", it) }
    }

    companion object {
        private const val KEY_BYTES = 16
        private val random = SecureRandom()
    }
}
