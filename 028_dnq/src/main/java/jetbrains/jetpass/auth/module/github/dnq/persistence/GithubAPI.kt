/*
 * Runs the GitHub OAuth login against a configured server through a JAX-RS client. getAuthURI
 * sends the browser to the authorize page, and getToken turns the returned code into an access
 * token. getUser and getEmail then read the profile and primary email with that token. Failures
 * are raised as GithubAuthenticationException, and REST error bodies are reduced to their message
 * by getErrorMessage. One shared Jackson mapper parses both user and error JSON.
 */
package jetbrains.jetpass.auth.module.github.dnq.persistence

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper

import java.io.IOException
import java.net.URI

import javax.ws.rs.WebApplicationException
import javax.ws.rs.client.Client
import javax.ws.rs.client.Entity
import javax.ws.rs.client.WebTarget
import javax.ws.rs.core.Form
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response

import jetbrains.jetpass.api.authority.profile.EmailContact
import jetbrains.jetpass.auth.module.github.dnq.xd.XdGithubAuthModule
import jetbrains.jetpass.pojo.api.authority.profile.EmailContactImpl

import org.glassfish.jersey.uri.UriComponent

class GithubAPI(private val client: Client) {

    private val jackson: ObjectMapper

    init {
        jackson = ObjectMapper().apply {
            // GitHub payloads carry fields that GithubUser and GithubError do not declare, and
            // without this readValue would throw on them.
            configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        }
    }

    /**
     * Configured scopes, split on spaces or commas, are merged with the extra scopes. Empty pieces
     * are dropped and repeats keep their first position. For example, "user:email, read:org" plus
     * ["user:email"] splits into "user:email", "", "read:org", and ends as "user:email read:org".
     */
    fun getAuthURI(xdModule: XdGithubAuthModule, landingURI: URI, state: String?, additionalScope: Array<String>?): URI {
        val scope = (
                xdModule.scope.splitToSequence(' ', ',')// configured scopes may be separated by spaces or commas
                        + (additionalScope?.asSequence() ?: emptySequence())
                )
                .filter { it.isNotEmpty() }
                .distinct()
                .joinToString(" ")

        // language=URI-Template
        return client.target(xdModule.url)
            .path("login")
            .path("oauth")
            .path("authorize")
            .queryParam("client_id", xdModule.clientId)
            .queryParam("redirect_uri", landingURI.toASCIIString())
            .queryParam("scope", scope)
            .queryParam("state", UriComponent.encodeTemplateNames(state)) // escape braces so the state is not read as a URI template
            .uri
    }

    /**
     * Posts the code as a form and asks for a JSON reply. A null body raises emptyResponse with
     * the HTTP status, and an "error" key raises codeExchangeError. Otherwise access_token is
     * returned, which is null when the key is absent.
     */
    fun getToken(xdModule: XdGithubAuthModule, landingURI: URI, code: String): String? {
        val response = client.target(xdModule.url)
            .path("login").path("oauth").path("access_token")
            .request()
            .accept(MediaType.APPLICATION_JSON_TYPE)
            .post(
                Entity.entity(
                    Form().apply {
                        param("client_id", xdModule.clientId)
                        param("client_secret", xdModule.clientSecret)
                        param("code", code)
                        param("redirect_uri", landingURI.toASCIIString())
                    },
                    MediaType.APPLICATION_FORM_URLENCODED_TYPE
                ),
                Response::class.java
            )

        val json = response.readEntity(Map::class.java)
        if (json != null) {
            if (json["error"] != null) {
                throw GithubAuthenticationException.codeExchangeError(json["error"] as String, json["error_description"] as String?)
            }
            // A missing error_description stays null and is passed through as null.
            return json["access_token"] as String?
        }
        throw GithubAuthenticationException.emptyResponse(response.status)
    }

    /**
     * A non-success HTTP status makes get(String) throw WebApplicationException, which becomes
     * cantGetUser. The inner try keeps JSON parse failures apart, reported as
     * cantReadUserResponse.
     */
    fun getUser(xdModule: XdGithubAuthModule, token: String?): GithubUser {
        try {
            val userPayload = getAPITarget(xdModule)
                .path("user")
                .request()
                .header("Authorization", "Bearer $token")
                .accept("application/json")
                .get(String::class.java)
            try {
                return jackson.readValue(userPayload, GithubUser::class.java)
            } catch (e: IOException) {
                throw GithubAuthenticationException.cantReadUserResponse(userPayload, e)
            }
        } catch (e: WebApplicationException) {
            val errorMsg = getErrorMessage(e)
            throw GithubAuthenticationException.cantGetUser(errorMsg, e)
        }
    }

    /**
     * Returns the first entry that is a map with a String email and primary set to true. It gives
     * null when the list is null or has no such entry. Verified counts only when it is the boolean
     * true, so {email:"b", primary:true, verified:"yes"} yields "b" unverified.
     */
    fun getEmail(xdModule: XdGithubAuthModule, token: String?): EmailContact? {
        try {
            val emails = getAPITarget(xdModule)
                .path("user")
                .path("emails")
                .request()
                .header("Authorization", "Bearer $token")
                .accept("application/json")
                .get(MutableList::class.java)

            return emails?.mapNotNull {
                if (it is Map<*, *>) {
                    val isPrimary = it["primary"]
                    val email = it["email"]
                    val isVerified = it["verified"]

                    if (email is String && isPrimary is Boolean && isPrimary) {
                        EmailContactImpl(email, isVerified is Boolean && isVerified)
                    } else null
                } else null
            }?.firstOrNull()
        } catch (e: WebApplicationException) {
            val errorMsg = getErrorMessage(e)
            throw GithubAuthenticationException.cantGetEmail(errorMsg, e)
        }
    }

    /**
     * A module URL that starts with the default GitHub URL uses the public API host. Any other
     * base URL gets /api/v3 appended.
     */
    private fun getAPITarget(xdModule: XdGithubAuthModule): WebTarget {
        return if (xdModule.url.startsWith(XdGithubAuthModule.URL)) {
            client.target("https://api.github.com")
        } else {
            client
                .target(xdModule.url)
                .path("api")
                .path("v3")
        }
    }

    /**
     * Prefers the JSON "message" field of the error body. It falls back to the raw body when that
     * field is null or empty, or when the body is not parseable JSON.
     */
    private fun getErrorMessage(e: WebApplicationException): String {
        val errorRaw = e.response.readEntity(String::class.java)
        return try {
            val error = jackson.readValue(errorRaw, GithubError::class.java)
            val message = error.message
            if (message != null && message.isNotEmpty()) {
                message
            } else {
                errorRaw
            }
        } catch (ex: IOException) {
            errorRaw
        }
    }

}
