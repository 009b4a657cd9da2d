/*
 * Runs blocks in transactions of the DNQ transient store, and flushes or reverts its current
 * session.
 */
package jetbrains.youtrack.core.legacy

import jetbrains.exodus.database.transactional
import jetbrains.teamsys.dnq.runtime.util.DnqUtils

fun <R> transactional(block: () -> R): R {
    return DnqUtils.getTransientStore().transactional { block() }
}

fun <R> transactionalReadonly(block: () -> R): R {
    return DnqUtils.getTransientStore().transactional(true) { block() }
}

/**
 * Throws if no transient session is current.
 */
fun flush() {
    DnqUtils.getCurrentTransientSession()!!.flush()
}

fun revert() {
    DnqUtils.getCurrentTransientSession()!!.revert()
}
