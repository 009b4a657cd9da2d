/*
 * Looks up a permanent token's info by calling Hub's OAuth endpoint. A 401 rejection becomes an
 * invalid-token exception; other exceptions pass through unchanged.
 */
package jetbrains.jetpass.client.resource

import com.intellij.hub.auth.InvalidPermanentTokenException
import com.intellij.hub.auth.oauth2.error.VerifyTokenErrorCode
import com.intellij.hub.auth.oauth2.token.PermanentToken

import javax.ws.rs.NotAuthorizedException

import jetbrains.jetpass.api.authority.auth.TokenInfo
import jetbrains.jetpass.client.accounts.BaseAccountsClient
import jetbrains.jetpass.rest.dto.ErrorJSON

import mu.KLogging

open class OAuthTokenInfoProvider(val client: BaseAccountsClient) : TokenInfoProvider {

    override fun getTokenInfo(token: PermanentToken): TokenInfo {
        logger.trace { "Requesting permanent token info from Hub" }
        try {
            return client.hubClient.oAuthClient.getTokenInfo(token)
        } catch (ex: NotAuthorizedException) {
            // The 401 body is expected to be Hub's JSON error. Its description becomes the
            // exception message.
            val error = ex.response.readEntity(ErrorJSON::class.java)
            throw InvalidPermanentTokenException(VerifyTokenErrorCode.PERMANENT_TOKEN_INVALID,
                    error.error_description)
        }
    }

    companion object : KLogging()
}
