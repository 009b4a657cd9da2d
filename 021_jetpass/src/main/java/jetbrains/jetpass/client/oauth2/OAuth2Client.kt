package jetbrains.jetpass.client.oauth2

import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.hub.auth.oauth2.token.PermanentToken
import com.intellij.hub.auth.request.Header
import com.intellij.hub.core.URIHelper
import java.net.URI
import javax.ws.rs.client.Client
import javax.ws.rs.client.WebTarget
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.UriBuilder
import jetbrains.jetpass.api.authority.auth.TokenInfo
import jetbrains.jetpass.client.oauth2.token.OAuth2ClientFlow

/**
 * The OAuth 2.0 endpoints of the user service at [baseUri] ("oauth2" under its REST API), reached
 * over the Jersey [client].
 */
class OAuth2Client private constructor(val client: Client, val baseUri: URI) {
    private val apiUri: URI = URIHelper.toApiUri(baseUri)
    private val oauth2: WebTarget = client.target(apiUri).path("oauth2")

    val authURI: URI = UriBuilder.fromUri(apiUri).path("oauth2").path("auth").build()
    val tokenURI: URI = UriBuilder.fromUri(apiUri).path("oauth2").path("token").build()

    /**
     * The id of the user service's own service: the scope a token needs for the service's REST
     * API. Asked of the server on first use.
     */
    val hubScope: String by lazy {
        oauth2.path("target").request(MediaType.TEXT_PLAIN_TYPE).get(String::class.java).trim()
    }

    /**
     * The public key access tokens are signed with, as "version.base64(key)".
     */
    val publicKey: String
        get() = oauth2.path("key").request(MediaType.TEXT_PLAIN_TYPE).get(String::class.java).trim()

    /**
     * What the permanent token grants, as the server tells. A token the server does not accept
     * gives a NotAuthorizedException carrying the server's error.
     */
    fun getTokenInfo(token: PermanentToken): TokenInfo {
        val header = Header.authorization(token)
        val body = oauth2.path("token").path("info")
                .request(MediaType.APPLICATION_JSON_TYPE)
                .header(header.name, header.value)
                .get(String::class.java)
        val json = mapper.readTree(body)
        return RemoteTokenInfo(
                json.get("id")?.takeIf { !it.isNull }?.asText(),
                json.get("user")?.takeIf { !it.isNull }?.asText(),
                json.get("scope")?.map { it.asText() } ?: emptyList())
    }

    /**
     * The client credentials grant: the service's own token.
     */
    fun clientFlow(): OAuth2ClientFlow.Builder = OAuth2ClientFlow.Builder(client, tokenURI)

    /**
     * The authorization code grant's request to the authorization endpoint.
     */
    fun codeFlow(): OAuth2CodeFlow.Builder = OAuth2CodeFlow.Builder(client, authURI)

    private class RemoteTokenInfo(private val id: String?, private val user: String?, private val scope: List<String>) : TokenInfo {
        override fun getId(): String? = id
        override fun getUser(): String? = user
        override fun getScope(): Iterable<String> = scope
    }

    class Builder internal constructor(private val client: Client) {
        private var baseUrl: URI? = null

        fun baseUrl(baseUrl: URI): Builder {
            this.baseUrl = baseUrl
            return this
        }

        fun build(): OAuth2Client = OAuth2Client(client, baseUrl ?: throw IllegalStateException("Base URL of the user service is not set"))
    }

    companion object {
        private val mapper = ObjectMapper()

        @JvmStatic
        fun builder(client: Client): Builder = Builder(client)
    }
}
