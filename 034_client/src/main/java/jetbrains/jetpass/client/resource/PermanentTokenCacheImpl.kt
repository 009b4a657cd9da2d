/*
 * Keeps token info for permanent tokens in a Caffeine cache so that repeated checks skip Hub.
 * Entries are keyed by a hash of the secret. Entries expire after a period without access, and the
 * total is capped at a maximum size. Tokens that Hub rejects are cached as empty items, so they
 * are refused without another Hub call.
 */
package jetbrains.jetpass.client.resource

import com.github.benmanes.caffeine.cache.Cache
import com.github.benmanes.caffeine.cache.Caffeine
import com.github.benmanes.caffeine.cache.Ticker
import com.intellij.hub.auth.InvalidPermanentTokenException
import com.intellij.hub.auth.oauth2.error.VerifyTokenErrorCode
import com.intellij.hub.auth.oauth2.token.PermanentToken

import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.function.Supplier

import jetbrains.jetpass.api.authority.auth.TokenInfo

import mu.KLogging

/**
 * [PermanentTokenCache] implementation based on Caffeine library.
 */
class PermanentTokenCacheImpl(
        private val tokenInfoProvider: TokenInfoProvider,
        config: PermanentTokenCache.Config = PermanentTokenCache.Config(),
        ticker: Supplier<Long>? = null, recordStats: Boolean = false) : PermanentTokenCache {

    private val cache: Cache<String, Item>

    init {
        val builder = Caffeine.newBuilder()
                .expireAfterAccess(config.ttlMinutes, TimeUnit.MINUTES)
                .maximumSize(config.maxSize)
        if (recordStats) {
            builder.recordStats()
        }
        // Caffeine reads the supplied value as nanoseconds, which lets time be controlled from
        // outside.
        ticker?.let { builder.ticker(Ticker { ticker.get() }) }
        cache = builder.build()
    }

    override fun getTokenInfo(token: PermanentToken): TokenInfo {
        // SHA-256 gives 32 bytes, so every key is a 44-character Base64 string, whatever the
        // secret's length.
        val key = token.secret.hash()
        val item = try {
            cache.get(key) {
                try {
                    Item(tokenInfoProvider.getTokenInfo(token))
                } catch (ex: InvalidPermanentTokenException) {
                    // A rejected token is stored as an empty item. Other exceptions leave nothing
                    // stored and reach the caller.
                    Item(null)
                }

            }!!
        } catch (ex: ExecutionException) {
            throw if (ex.cause == null) ex else ex.cause!!
        }
        return if (item.tokenInfo != null) item.tokenInfo else throw InvalidPermanentTokenException(VerifyTokenErrorCode.PERMANENT_TOKEN_INVALID,
                "Invalid authorization header: ${token.encode()}")
    }

    override fun invalidate(tokenId: String) {
        cache.asMap()
                .entries
                .filter { it.value.tokenInfo?.id == tokenId }
                .map { it.key }
                .forEach { cache.put(it, Item(null)) }
    }

    /**
     * Counts are only filled in when the cache was built with recordStats set to true.
     */
    fun printStats(): String {
        return cache.stats().toString()
    }

    private fun String.hash(): String {
        val digest = MessageDigest.getInstance("SHA-256")
        return Base64.getEncoder()
                .encodeToString(digest.digest(this.toByteArray()))
    }

    /**
     * The wrapper lets an invalid token be cached, since a bare null cannot be stored as a value.
     */
    private data class Item(val tokenInfo: TokenInfo?)

    companion object : KLogging()
}
