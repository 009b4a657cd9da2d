package jetbrains.jetpass.dnq

import jetbrains.exodus.database.TransientStoreSession

/**
 * Runs [body] in a transient session of the service's store: the session open on this thread, or
 * (when there is none, or [isNew] asks for it) a new one that is committed when the body returns
 * and aborted when it throws. [readonly] opens a new session that is never committed.
 */
fun <T> legacyTransactional(isNew: Boolean = false, readonly: Boolean = false, body: (TransientStoreSession) -> T): T {
    val store = SpringStoreContainer.store
    val current = store.threadSession
    if (current != null && current.isOpened && !isNew && (readonly || !current.isReadonly)) {
        return body(current)
    }
    val session = if (readonly) store.beginReadonlySession() else store.beginSession()
    var done = false
    try {
        val result = body(session)
        if (session.isOpened) {
            if (readonly) session.abort() else session.commit()
        }
        done = true
        return result
    } finally {
        if (!done && session.isOpened) {
            session.abort()
        }
    }
}
