// Stand-in for the Xodus-DNQ library (not served by any reachable registry), written from the project's callers.
package jetbrains.exodus.database

/**
 * Runs the block in the thread's open session if there is one; else in a new session (read-only
 * if asked) that is committed when the block returns and aborted when it throws.
 */
fun <T> TransientEntityStore.transactional(readonly: Boolean = false, block: (TransientStoreSession) -> T): T {
    val current = threadSession
    if (current != null && current.isOpened) {
        return block(current)
    }
    val session = if (readonly) beginReadonlySession() else beginSession()
    try {
        val result = block(session)
        if (session.isOpened) {
            if (readonly) session.abort() else session.commit()
        }
        return result
    } finally {
        if (session.isOpened) {
            session.abort()
        }
    }
}
