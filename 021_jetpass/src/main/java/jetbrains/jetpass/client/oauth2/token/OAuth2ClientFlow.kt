package jetbrains.jetpass.client.oauth2.token

import java.net.URI
import javax.ws.rs.client.Client
import javax.ws.rs.core.MultivaluedHashMap

/**
 * Client credentials grant (RFC 6749, section 4.4): the service gets a token of its own with its
 * id and secret, for the services of the scope.
 */
class OAuth2ClientFlow private constructor(builder: Builder) : OAuth2TokenFlow(builder) {

    override fun buildParams(): MultivaluedHashMap<String, String> {
        return MultivaluedHashMap<String, String>().apply {
            param(this, "grant_type", "client_credentials")
            scope(this, "scope", scope, encodedScope)
        }
    }

    class Builder(client: Client, tokenURI: URI) : OAuth2TokenFlow.Builder<Builder, OAuth2ClientFlow>(client, tokenURI) {
        override fun build(): OAuth2ClientFlow = OAuth2ClientFlow(this)
    }
}
