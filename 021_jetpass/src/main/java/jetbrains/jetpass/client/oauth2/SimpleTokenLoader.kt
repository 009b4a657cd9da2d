/*
 * Loads OAuth 2.0 tokens. loadAccessToken copies the grant's form, adds client authentication
 * either as a header or as form fields, and posts it. On success it hands the body to tokenData,
 * which decodes the access token, its lifetime and any refresh token. On a non-success status,
 * error turns the body into an OAuth2TokenLoadException. parse and text are shared JSON helpers,
 * and they read through one mapper held by the companion.
 */
package jetbrains.jetpass.client.oauth2

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.hub.auth.InvalidTokenDataException
import com.intellij.hub.auth.basic.BasicAuthToken
import com.intellij.hub.auth.oauth2.consumer.OAuth2TokenLoadException
import com.intellij.hub.auth.oauth2.consumer.TokenLoader
import com.intellij.hub.auth.oauth2.token.AccessToken
import com.intellij.hub.auth.request.Header
import java.io.IOException
import javax.ws.rs.client.Entity
import javax.ws.rs.client.WebTarget
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.MultivaluedHashMap
import javax.ws.rs.core.MultivaluedMap
import javax.ws.rs.core.Response
import jetbrains.jetpass.client.oauth2.token.OAuth2TokenFlow

/**
 * Posts the form [params] to the token endpoint [res] and reads the token response (RFC 6749,
 * section 5). The client authenticates with its id and secret in a Basic header or, with
 * [OAuth2TokenFlow.ClientAuth.FORM], in the form.
 */
class SimpleTokenLoader(
        private val res: WebTarget,
        private val params: MultivaluedMap<String, String>,
        private val clientAuth: OAuth2TokenFlow.ClientAuth
) : TokenLoader {

    @Throws(OAuth2TokenLoadException::class)
    override fun loadAccessToken(clientCredentials: BasicAuthToken): TokenLoader.TokenData {
        val form = MultivaluedHashMap<String, String>()
        // Copies params so that client credentials written into the form never end up in the
        // loader's own map, which is reused on every load.
        params.forEach { (name, values) -> form.addAll(name, values) }
        var request = res.request(MediaType.APPLICATION_JSON_TYPE)
        when (clientAuth) {
            OAuth2TokenFlow.ClientAuth.HEADER -> {
                val header = Header.authorization(clientCredentials)
                request = request.header(header.name, header.value)
            }
            OAuth2TokenFlow.ClientAuth.FORM -> {
                // putSingle replaces any client_id or client_secret already present in params, so
                // each is sent exactly once.
                form.putSingle("client_id", clientCredentials.username)
                form.putSingle("client_secret", clientCredentials.password)
            }
        }
        val response = request.post(Entity.form(form))
        try {
            // The body is read before the status is checked, so that error can report it.
            val body = response.readEntity(String::class.java)
            // Any status outside 2xx, such as 400 or 401, is turned into an exception that carries
            // the server's error.
            if (response.statusInfo.family != Response.Status.Family.SUCCESSFUL) {
                throw error(response, body)
            }
            return tokenData(body)
        } finally {
            // Runs after both a return and a throw, so the connection is released either way.
            response.close()
        }
    }

    private fun tokenData(body: String): TokenLoader.TokenData {
        // A body that parses to an array or a scalar is rejected the same way as unparsable text.
        val json = parse(body) ?: throw OAuth2TokenLoadException("invalid_response", 200, "Token response is not JSON", null)
        val raw = json.text("access_token") ?: throw OAuth2TokenLoadException("invalid_response", 200, "Token response has no access_token", null)
        val token = try {
            AccessToken.decode(raw)
        } catch (ex: InvalidTokenDataException) {
            throw OAuth2TokenLoadException("invalid_response", 200, "Access token can not be decoded: " + ex.message, null, ex)
        }
        // Without expires_in the token's own expiration time counts.
        val expiresIn = json.get("expires_in")?.takeIf { it.canConvertToLong() }?.asLong() ?: token.ttlSeconds.toLong()
        // refresh_token is null when the field is absent or JSON null. For example,
        // {"access_token":"...","expires_in":3600} gives a lifetime of 3600 seconds.
        return TokenLoader.TokenData(token, raw, json.text("refresh_token"), expiresIn)
    }

    /**
     * The OAuth error of the response (RFC 6749, section 5.2), or its status when the body is no
     * error JSON.
     */
    private fun error(response: Response, body: String): OAuth2TokenLoadException {
        val json = parse(body)
        // For a 401 with the plain body "Unauthorized", parse gives null, so the error is the
        // reason phrase and the description is the body itself. A JSON body without
        // error_description also falls back to the raw body.
        return OAuth2TokenLoadException(
                json?.text("error") ?: response.statusInfo.reasonPhrase,
                response.status,
                json?.text("error_description") ?: body.takeIf { it.isNotBlank() },
                json?.text("error_uri"))
    }

    private fun parse(body: String): JsonNode? = try {
        // Jackson's parse exceptions extend IOException, so malformed text lands in the catch
        // below and yields null.
        mapper.readTree(body)?.takeIf { it.isObject }
    } catch (ex: IOException) {
        null
    }

    /**
     * A JSON null counts as absent, and a number is returned as its text.
     */
    private fun JsonNode.text(name: String): String? = get(name)?.takeIf { !it.isNull }?.asText()

    companion object {
        // One mapper serves all loaders; an ObjectMapper that is not reconfigured can be shared
        // across threads for reading.
        private val mapper = ObjectMapper()
    }
}
