/*
 * Builds an access token from a client, an optional user, the scope services and an optional ID
 * token, and signs it with the key from XdKey.dsaKey. The period passed in, 3600 by default, goes
 * into the token data unchanged.
 */
package jetbrains.jetpass.oauth2.server

import com.intellij.hub.auth.oauth2.token.AccessToken
import com.intellij.hub.auth.oauth2.token.AccessTokenData
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.jetpass.userManagement.persistence.dnq.oauth.XdKey

class AccessTokenIssuer @JvmOverloads constructor(private val period: Int = DEFAULT_PERIOD) {

    fun issue(client: XdService, user: XdBaseUser?, scope: Iterable<XdService>, idToken: String? = null): AccessToken {
        val data = AccessTokenData(
            period,
            client.uuid,
            user?.uuid,
            idToken,
            *scope.map { it.uuid }.toTypedArray()
        )
        val key = XdKey.dsaKey
        // The signature covers the serialized data bytes, and the key version is stored beside it
        // in the token.
        return AccessToken(data, key.version, key.sign(data.bytes))
    }

    companion object {
        const val DEFAULT_PERIOD = 3600
    }
}
