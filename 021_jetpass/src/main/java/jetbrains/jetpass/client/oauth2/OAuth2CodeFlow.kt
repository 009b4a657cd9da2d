package jetbrains.jetpass.client.oauth2

import com.intellij.hub.auth.request.AuthRequestParameter
import java.net.URI
import javax.ws.rs.client.Client
import javax.ws.rs.core.MultivaluedHashMap
import javax.ws.rs.core.UriBuilder
import org.glassfish.jersey.uri.UriComponent

/**
 * The first step of the authorization code grant (RFC 6749, section 4.1.1): the address of the
 * authorization endpoint that the user's browser is sent to. The server answers at [redirectUri]
 * with a code (or an error) and the [state].
 */
class OAuth2CodeFlow private constructor(builder: Builder) : OAuth2Flow(builder) {
    private val authURI: URI = builder.authURI
    private val redirectUri: URI? = builder.redirectUri
    private val state: String? = builder.state
    private val credentials: AuthRequestParameter.RequestCredentials? = builder.credentials

    val authUri: URI
        get() {
            val params = MultivaluedHashMap<String, String>().apply {
                param(this, "response_type", "code")
                param(this, "client_id", clientServiceId)
                param(this, "redirect_uri", redirectUri?.toASCIIString())
                scope(this, "scope", scope, encodedScope)
                param(this, "state", state)
                param(this, "request_credentials", credentials?.name?.lowercase())
            }
            var uri = UriBuilder.fromUri(authURI)
            params.forEach { (name, values) ->
                // Encoded before Jersey sees them, so that braces are not read as URI templates.
                values.forEach { uri = uri.queryParam(name, UriComponent.encode(it, UriComponent.Type.QUERY_PARAM_SPACE_ENCODED)) }
            }
            return uri.build()
        }

    class Builder(client: Client, internal val authURI: URI) : OAuth2Flow.Builder<Builder, OAuth2CodeFlow>(client) {
        internal var redirectUri: URI? = null
        internal var state: String? = null
        internal var credentials: AuthRequestParameter.RequestCredentials? = null

        fun redirectUri(redirectUri: URI?): Builder {
            this.redirectUri = redirectUri
            return this
        }

        /**
         * An opaque value the server sends back with the answer, by which the client matches it to
         * the request.
         */
        fun state(state: String?): Builder {
            this.state = state
            return this
        }

        fun credentials(credentials: AuthRequestParameter.RequestCredentials?): Builder {
            this.credentials = credentials
            return this
        }

        override fun build(): OAuth2CodeFlow = OAuth2CodeFlow(this)
    }
}
