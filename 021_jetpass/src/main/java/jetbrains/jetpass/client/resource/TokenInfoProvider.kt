package jetbrains.jetpass.client.resource

import com.intellij.hub.auth.InvalidPermanentTokenException
import com.intellij.hub.auth.oauth2.token.PermanentToken
import jetbrains.jetpass.api.authority.auth.TokenInfo

/**
 * Tells what a permanent token grants.
 */
interface TokenInfoProvider {

    /**
     * @throws InvalidPermanentTokenException if the token is not accepted
     */
    @Throws(InvalidPermanentTokenException::class)
    fun getTokenInfo(token: PermanentToken): TokenInfo
}
