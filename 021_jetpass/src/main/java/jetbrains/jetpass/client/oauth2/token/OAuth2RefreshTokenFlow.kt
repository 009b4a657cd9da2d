/*
 * Builds the form for the refresh token grant. The builder collects the refresh token, and
 * buildParams turns it into form parameters along with the grant type and any scope.
 */
package jetbrains.jetpass.client.oauth2.token

import java.net.URI
import javax.ws.rs.client.Client
import javax.ws.rs.core.MultivaluedHashMap

/**
 * Refresh token grant (RFC 6749, section 6): new access tokens for a refresh token issued before.
 */
class OAuth2RefreshTokenFlow private constructor(builder: Builder) : OAuth2TokenFlow(builder) {
    private val token: String? = builder.token

    override fun buildParams(): MultivaluedHashMap<String, String> {
        return MultivaluedHashMap<String, String>().apply {
            param(this, "grant_type", "refresh_token")
            // When token() was never called, the token is null and param leaves refresh_token out
            // of the form.
            param(this, "refresh_token", token)
            scope(this, "scope", scope, encodedScope)
        }
    }

    class Builder(client: Client, tokenURI: URI) : OAuth2TokenFlow.Builder<Builder, OAuth2RefreshTokenFlow>(client, tokenURI) {
        internal var token: String? = null

        fun token(token: String): Builder {
            this.token = token
            return this
        }

        override fun build(): OAuth2RefreshTokenFlow = OAuth2RefreshTokenFlow(this)
    }
}
