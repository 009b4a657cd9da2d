/*
 * Turns Authorization header values into verified tokens and user ids. Bearer headers are decoded
 * locally, Basic headers are exchanged for an access token through the client's token holder, and
 * permanent-token headers are resolved through the shared cache. Access tokens are checked for
 * scope, expiration and signature, while cached permanent-token info gets only the scope check.
 * The guest id and service id are loaded lazily on first use and then shared across threads.
 */
package jetbrains.jetpass.client.resource

import com.intellij.hub.auth.InvalidTokenException
import com.intellij.hub.auth.TokenVerification
import com.intellij.hub.auth.basic.BasicAuthToken
import com.intellij.hub.auth.oauth2.token.AccessToken
import com.intellij.hub.auth.oauth2.token.PermanentToken
import jetbrains.jetpass.api.authority.auth.TokenInfo
import jetbrains.jetpass.client.accounts.BaseAccountsClient
import jetbrains.jetpass.client.accounts.Partial
import kotlin.LazyThreadSafetyMode.SYNCHRONIZED

class RequestValidator(private val client: BaseAccountsClient, val permanentTokenCache: PermanentTokenCache) {

    /**
     * Loaded at most once; throws if the client returns no guest or a guest without an id.
     */
    val guestId by lazy(SYNCHRONIZED) { client.getGuest(Partial.user(Partial.User.ID))!!.id!! }
    /**
     * A missing service id surfaces on the first verification, not at construction.
     */
    val clientServiceId by lazy(SYNCHRONIZED) { client.clientServiceId ?: error("Unable to verify empty serviceId") }

    private val keySource = DSAPublicKeySource(client.hubClient)

    fun getUserId(header: String?): String? {
        // A null or empty header yields null, but a non-empty unrecognized header still throws
        // from getTokenInfo.
        if (header?.isNotEmpty() == true) {
            return getTokenInfo(header).user
        } else {
            return null
        }
    }

    fun getUserIdOrGuestId(header: String?): String {
        return if (header != null && header.isNotEmpty()) {
            getTokenInfo(header).user
        } else {
            guestId
        }
    }

    fun getAccessToken(header: String?): AccessToken {
        // Bearer is tried before Basic; a null header or any other scheme throws.
        val token: AccessToken = if (header != null && AccessToken.isBearer(header)) {
            getAccessTokenFromBearer(header)
        } else if (header != null && BasicAuthToken.isBasic(header)) {
            getAccessTokenFromBasic(header)
        } else {
            throw InvalidTokenException.invalidAuthHeaderType()
        }

        // Both paths go through the same checks, so a token obtained with Basic credentials is
        // also signature-checked.
        return verify(token)
    }

    fun getTokenInfo(header: String?): TokenInfo {
        // Permanent tokens are recognized first; every other header falls through to
        // getAccessToken.
        val info: TokenInfo = if (header != null && PermanentToken.isPermanentTokenHeader(header)) {
            val permanentToken = PermanentToken.decodeHeader(header)
            verify(permanentTokenCache.getTokenInfo(permanentToken))
        } else {
            val accessToken = getAccessToken(header)
            // Adapts access-token data to TokenInfo; the id is always null.
            object : TokenInfo {
                override fun getId(): String? = null
                fun getClient(): String = accessToken.data.client
                override fun getUser(): String? = accessToken.data.user
                override fun getScope(): List<String> = accessToken.data.scope.toList()
            }
        }
        return info
    }

    fun getAccessTokenFromBasic(basicAuthorizationHeader: String): AccessToken {
        return client.tokenHolder!!
            .getToken(BasicAuthToken.decodeHeader(basicAuthorizationHeader))
            .accessToken
    }

    fun getAccessTokenFromBearer(bearerAuthorizationHeader: String): AccessToken {
        return AccessToken.decodeHeader(bearerAuthorizationHeader)
    }

    fun verify(token: AccessToken): AccessToken {
        TokenVerification.verifyScope(token, clientServiceId)
        TokenVerification.verifyExpiration(token)
        TokenVerification.verifySignature(token, keySource)
        return token
    }

    fun verify(token: TokenInfo): TokenInfo {
        TokenVerification.verifyScope(token.scope.toList().toTypedArray(), clientServiceId)
        return token
    }
}
