package jetbrains.jetpass.service.api

import jetbrains.jetpass.api.authority.AuthorityHolder
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser

/**
 * Who the current thread acts for: a user, a group, a service, or root (the user service itself,
 * for which every check passes). [runAs] and [runAsRoot] switch it for the time of a block and
 * restore the previous one afterwards, even if the block throws; blocks nest.
 */
open class HubPrincipalManager {

    private class Principal(val holder: AuthorityHolder?, val root: Boolean)

    private val current = ThreadLocal<Principal?>()

    /** The authority holder the thread acts for; null when it acts for nobody or as root. */
    open val principal: AuthorityHolder?
        get() = current.get()?.holder

    /** True while the thread runs as root. */
    open val isRoot: Boolean
        get() = current.get()?.root ?: false

    /** The stored user the thread acts for; null when the principal is not a user. Needs a transaction. */
    open val xdPrincipal: XdBaseUser?
        get() = (principal as? User)?.let { XdBaseUser.resolve(it.id) }

    /** Runs [block] as [holder]. */
    open fun <T> runAs(holder: AuthorityHolder?, block: () -> T): T = runWith(Principal(holder, false), block)

    /** Runs [block] as root. */
    open fun <T> runAsRoot(block: () -> T): T = runWith(Principal(null, true), block)

    private fun <T> runWith(principal: Principal, block: () -> T): T {
        val previous = current.get()
        current.set(principal)
        try {
            return block()
        } finally {
            if (previous == null) current.remove() else current.set(previous)
        }
    }
}
