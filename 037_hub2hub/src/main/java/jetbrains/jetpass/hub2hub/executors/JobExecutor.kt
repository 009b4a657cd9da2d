package jetbrains.jetpass.hub2hub.executors

import java.io.Closeable
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.database.transactional
import jetbrains.teamsys.dnq.runtime.util.DnqUtils

/**
 * Runs work against one entity store: the service's own (local) or an imported database (remote).
 * The work runs on the calling thread with the store bound to it, so the entity types read that
 * store, in the store's session open on the thread or else in a new one committed when the work
 * returns. Work on one executor may call the other one; each call restores the store that was
 * bound before.
 *
 * @param onClose what closing the executor releases (the imported store), if anything
 */
class JobExecutor(val store: TransientEntityStore, private val onClose: (() -> Unit)? = null) : Closeable {

    fun <T> execute(work: () -> T): T {
        val previous = DnqUtils.bindThreadStore(store)
        try {
            return store.transactional { work() }
        } finally {
            DnqUtils.bindThreadStore(previous)
        }
    }

    operator fun <T> invoke(work: () -> T): T = execute(work)

    override fun close() {
        onClose?.invoke()
    }
}
