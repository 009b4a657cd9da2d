/*
 * Obtains OAuth2 tokens with the authorization-code grant, sending the code, redirect URI and
 * scope as form parameters through the base token flow. Once token data arrives, the refresh token
 * it carries is remembered in a volatile field, and expired data is renewed by building a separate
 * refresh-token flow for the same client and token endpoint. Instances are made only through the
 * nested Builder, which collects the code and redirect URI before build.
 */
package jetbrains.jetpass.client.oauth2.token

import com.intellij.hub.auth.oauth2.consumer.OAuth2TokenLoadException
import com.intellij.hub.auth.oauth2.consumer.TokenLoader
import com.intellij.hub.auth.oauth2.error.OAuthTokenErrorCode
import java.net.URI
import javax.ws.rs.client.Client
import javax.ws.rs.core.MultivaluedHashMap

class OAuth2CodeResponseFlow private constructor(builder: Builder) : OAuth2TokenFlow(builder) {
    private val code: String? = builder.code
    private val redirectUri: URI? = builder.redirectUri

    /**
     * Volatile because it is read and written without locking: getRefreshToken sets it once, and
     * refresh may replace it each time.
     */
    @Volatile
    private var _refreshToken: String? = null

    val refreshTokenFlow: OAuth2RefreshTokenFlow?
        get() = getRefreshTokenFlow(refreshToken)

    /**
     * The remembered token takes precedence over the one in tokenData.
     */
    val refreshToken: String?
        get() = getRefreshToken(tokenData)

    override fun buildParams(): MultivaluedHashMap<String, String> {
        return MultivaluedHashMap<String, String>().apply {
            param(this, "grant_type", "authorization_code")
            param(this, "code", code)
            param(this, "redirect_uri", redirectUri?.toASCIIString())
            scope(this, "scope", scope, encodedScope)
        }
    }

    /**
     * Renews with the refresh token carried by the expired data, which also replaces the
     * remembered one, or else with the remembered one. Without either it throws INVALID_GRANT
     * and never reloads with the code.
     */
    override fun refresh(data: TokenLoader.TokenData): TokenLoader.TokenData {
        (data.refreshToken ?: _refreshToken)?.let { token ->
            _refreshToken = token
            // A non-null token always yields a flow, so the !! cannot throw here; if that flow's
            // tokenData is null, control falls through to the throw.
            getRefreshTokenFlow(token)!!.tokenData?.let { return it }
        }

        throw OAuth2TokenLoadException(
            OAuthTokenErrorCode.INVALID_GRANT.createError(
                "Unable to refresh expired token",
            ),
        )
    }

    /**
     * Only fills an empty slot. If nothing is remembered and the data carries "r1", it stores and
     * returns "r1"; later data with "r2" still returns "r1".
     */
    private fun getRefreshToken(currentData: TokenLoader.TokenData): String? {
        var currentRefreshToken = _refreshToken
        if (currentRefreshToken == null) {
            currentRefreshToken = currentData.refreshToken
            if (currentRefreshToken != null) {
                _refreshToken = currentRefreshToken
            }
        }
        return currentRefreshToken
    }

    /**
     * Builds a fresh flow on each call, passing along this flow's secret and client service id.
     */
    private fun getRefreshTokenFlow(token: String?): OAuth2RefreshTokenFlow? {
        return if (token != null) {
            OAuth2RefreshTokenFlow.Builder(client, tokenURI)
                .appendSecret()
                .clientId(clientServiceId)
                .token(token)
                .build()
        } else {
            null
        }
    }

    class Builder(client: Client, tokenURI: URI) : OAuth2TokenFlow.Builder<Builder, OAuth2CodeResponseFlow>(client, tokenURI) {
        internal var code: String? = null
        internal var redirectUri: URI? = null

        fun code(code: String?): Builder {
            this.code = code
            return this
        }

        fun redirectUri(redirectUri: URI?): Builder {
            this.redirectUri = redirectUri
            return this
        }

        fun redirectUri(redirectUri: String?): Builder {
            // URI.create throws IllegalArgumentException for a malformed string.
            this.redirectUri = if (redirectUri != null) URI.create(redirectUri) else null
            return this
        }

        override fun build(): OAuth2CodeResponseFlow {
            return OAuth2CodeResponseFlow(this)
        }
    }
}
