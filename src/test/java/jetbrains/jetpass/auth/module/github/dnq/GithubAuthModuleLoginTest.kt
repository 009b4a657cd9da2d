package jetbrains.jetpass.auth.module.github.dnq

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import jetbrains.jetpass.auth.module.dnq.authentication.AuthUrl
import jetbrains.jetpass.auth.module.dnq.authentication.ServletRequestCredentials
import jetbrains.jetpass.auth.module.dnq.authentication.State
import jetbrains.jetpass.auth.module.github.dnq.persistence.GithubAuthenticationException
import jetbrains.jetpass.auth.module.github.dnq.xd.XdGithubAuthModule
import jetbrains.jetpass.auth.module.github.rest.client.api.GithubUserDetails
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.service.bean.JetPassServiceRule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import javax.servlet.http.HttpServletRequest

/**
 * The GitHub auth module of the started service against a local replacement of GitHub's OAuth
 * endpoints: the start redirects to its authorize page, and the landing exchanges the code for a
 * token and reads the user and the primary e-mail with it. (The login pages' start and landing
 * keep the state in the auth-state store, not part of this test: the module's handler is called
 * directly.)
 */
class GithubAuthModuleLoginTest {
    @get:Rule
    val service = JetPassServiceRule()

    private val github = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
        createContext("/login/oauth/access_token") { exchange ->
            val form = exchange.requestBody.reader().readText().split('&').associate {
                it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8")
            }
            exchange.reply(200, if (form["code"] == "c0de" && form["client_id"] == "app" && form["client_secret"] == "s3cret")
                """{"access_token": "t0ken", "token_type": "bearer"}"""
            else """{"error": "bad_verification_code", "error_description": "The code is wrong"}""")
        }
        createContext("/api/v3/user") { exchange ->
            when {
                exchange.requestHeaders.getFirst("Authorization") != "Bearer t0ken" -> exchange.reply(401, """{"message": "Bad credentials"}""")
                exchange.requestURI.path.endsWith("/emails") -> exchange.reply(200,
                        """[{"email": "old@example.com", "primary": false, "verified": true}, {"email": "octo@example.com", "primary": true, "verified": true}]""")
                else -> exchange.reply(200, """{"login": "octo", "name": "Octo Cat", "avatar_url": "http://localhost/octo.png"}""")
            }
        }
        start()
    }

    @After
    fun stopGithub() = github.stop(0)

    @Test
    fun logsInWithTheCodeGithubGives() {
        val moduleId = legacyTransactional {
            XdGithubAuthModule.new("GitHub").apply {
                url = "http://localhost:${github.address.port}"
                clientId = "app"
                clientSecret = "s3cret"
            }.uuid
        }
        val landing = URI("http://localhost/api/rest/oauth2/land")
        val state = State(emptyMap(), false, landing, false)
        val authUrl = proxy(AuthUrl::class.java) { _, _ -> null }

        val start = legacyTransactional { XdGithubAuthModule.resolve(moduleId)!!.authenticationHandler.start(request(emptyMap()), state, "st4te", authUrl) }
        assertEquals(303, start.status)
        val location = start.location.toString()
        assertTrue(location, location.startsWith("http://localhost:${github.address.port}/login/oauth/authorize?client_id=app&"))
        assertTrue(location, location.contains("redirect_uri=http%3A%2F%2Flocalhost%2Fapi%2Frest%2Foauth2%2Fland&") && location.endsWith("&state=st4te"))

        fun land(code: String): GithubUserDetails = legacyTransactional {
            val module = XdGithubAuthModule.resolve(moduleId)!!
            module.authenticationHandler.authenticate(ServletRequestCredentials(module.entity, request(mapOf("code" to code, "state" to "st4te")), state, authUrl))!!
        }
        val details = land("c0de")
        assertEquals("octo", details.login)
        assertEquals("Octo Cat", details.fullName)
        assertEquals("octo@example.com", details.email?.email)
        assertEquals(true, details.email?.isVerified)
        assertEquals(moduleId, details.authModule.id)

        try {
            land("wrong")
            fail("A wrong code logs in")
        } catch (e: GithubAuthenticationException) {
            assertTrue(e.message!!, e.message!!.contains("bad_verification_code"))
        }
    }

    private fun HttpExchange.reply(status: Int, body: String) {
        responseHeaders.add("Content-Type", "application/json")
        val bytes = body.toByteArray()
        sendResponseHeaders(status, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }

    private fun request(parameters: Map<String, String>): HttpServletRequest =
            proxy(HttpServletRequest::class.java) { name, args -> if (name == "getParameter") parameters[args[0]] else null }

    private fun <T> proxy(type: Class<T>, answer: (String, Array<Any?>) -> Any?): T =
            type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args -> answer(method.name, args ?: emptyArray()) })
}
