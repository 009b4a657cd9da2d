package jetbrains.jetpass.client.accounts

import com.intellij.hub.auth.oauth2.consumer.OAuth2TokenLoadException
import com.intellij.hub.auth.oauth2.consumer.TokenHolder
import com.intellij.hub.auth.request.Header

/**
 * The Authorization header carrying the holder's current token (loading or renewing it first when
 * needed).
 */
internal val TokenHolder<*>.header: Header
    @Throws(OAuth2TokenLoadException::class)
    get() = Header.authorization(token)
