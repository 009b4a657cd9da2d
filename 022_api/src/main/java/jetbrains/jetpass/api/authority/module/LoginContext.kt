package jetbrains.jetpass.api.authority.module

/**
 * Where a login attempt comes from: the client's address and user agent, and the id of the
 * service (OAuth client) the user logs in to, if any.
 */
interface LoginContext {
    val remoteAddress: String?
    val userAgent: String?
    val clientServiceId: String?

    data class Basic(
            override val remoteAddress: String?,
            override val userAgent: String?,
            override val clientServiceId: String?) : LoginContext
}
