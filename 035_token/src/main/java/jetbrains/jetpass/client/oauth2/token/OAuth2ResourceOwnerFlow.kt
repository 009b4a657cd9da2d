/*
 * Obtains OAuth2 tokens with the password grant, sending a user name and password plus an optional
 * access type and scope. The Builder gathers these values, and the inherited token cache sends
 * buildParams on each load. OAuth2TokenFlow.getToken(BasicAuthToken) builds one of these flows to
 * log in with a user's credentials.
 */
package jetbrains.jetpass.client.oauth2.token

import com.intellij.hub.auth.request.AuthRequestParameter
import java.net.URI
import javax.ws.rs.client.Client
import javax.ws.rs.core.MultivaluedHashMap

class OAuth2ResourceOwnerFlow private constructor(builder: Builder) : OAuth2TokenFlow(builder) {
    private val username: String? = builder.username
    private val password: String? = builder.password
    private val accessType: AuthRequestParameter.AccessType? = builder.accessType

    override fun buildParams(): MultivaluedHashMap<String, String> {
        return MultivaluedHashMap<String, String>().apply {
            param(this, "grant_type", "password")
            param(this, "username", username)
            param(this, "password", password)
            // The enum constant's name is sent in lower case; with no access type set, null is
            // passed to param.
            param(this, "access_type", accessType?.name?.lowercase())
            scope(this, "scope", scope, encodedScope)
        }
    }

    /**
     * Reads through the cached tokenData, so the first call performs the token request.
     */
    fun getRefreshToken(): String? = tokenData.refreshToken

    class Builder constructor(client: Client, tokenURI: URI) : OAuth2TokenFlow.Builder<Builder, OAuth2ResourceOwnerFlow>(client, tokenURI) {
        internal var username: String? = null
        internal var password: String? = null
        internal var accessType: AuthRequestParameter.AccessType? = null

        fun username(username: String): Builder {
            this.username = username
            return this
        }

        fun password(password: String): Builder {
            this.password = password
            return this
        }

        fun accessType(accessType: AuthRequestParameter.AccessType): Builder {
            this.accessType = accessType
            return this
        }

        override fun build(): OAuth2ResourceOwnerFlow {
            return OAuth2ResourceOwnerFlow(this)
        }
    }
}
