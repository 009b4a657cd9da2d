package jetbrains.jetpass.client.resource

/**
 * A [TokenInfoProvider] that remembers the answers for a while, so that a resource server does
 * not ask about every request's permanent token.
 */
interface PermanentTokenCache : TokenInfoProvider {

    /**
     * Forgets what is known of the token (it was revoked or changed): it is refused until the
     * entry expires.
     */
    fun invalidate(tokenId: String)

    /**
     * How long an entry is kept after its last use, and how many entries are kept at most.
     */
    data class Config(val ttlMinutes: Long = 10, val maxSize: Long = 10_000)
}
