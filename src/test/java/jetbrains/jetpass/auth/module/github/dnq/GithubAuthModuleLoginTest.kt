package jetbrains.jetpass.auth.module.github.dnq

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import jetbrains.jetpass.auth.module.github.dnq.xd.XdGithubAuthModule
import jetbrains.jetpass.auth.module.github.dnq.xd.XdGithubUserDetails
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.service.bean.JetPassServiceRule
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import kotlinx.dnq.query.asSequence
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder

/**
 * The GitHub auth module of the started service against a local replacement of GitHub's OAuth
 * endpoints, driven over HTTP as a browser would: the login page's federated start sends the user
 * to GitHub's authorize page with a state the service keeps, and the landing with GitHub's code
 * exchanges it for a token, reads the user and the primary e-mail, and logs the user in. (The
 * landing then goes on to the authorize step, whose licence check no shipped licence passes; the
 * tests stop before it.)
 */
class GithubAuthModuleLoginTest {
    @get:Rule
    val service = JetPassServiceRule()

    /** GitHub's codes and the tokens they give; each token reads its account and addresses. */
    private val tokens = mapOf("c0de" to "t0ken", "n3w" to "n3w-t0ken")
    private val accounts = mapOf(
            "t0ken" to ("""{"login": "octo", "name": "Octo Cat", "avatar_url": "http://localhost/octo.png"}""" to
                    """[{"email": "old@example.com", "primary": false, "verified": true}, {"email": "octo@example.com", "primary": true, "verified": true}]"""),
            "n3w-t0ken" to ("""{"login": "newbie", "name": "New Bie"}""" to """[{"email": "newbie@example.com", "primary": true, "verified": true}]"""))

    private val github = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
        createContext("/login/oauth/access_token") { exchange ->
            val form = exchange.requestBody.reader().readText().split('&').associate {
                it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8")
            }
            val token = tokens[form["code"]]
            exchange.reply(200, if (token != null && form["client_id"] == "app" && form["client_secret"] == "s3cret")
                """{"access_token": "$token", "token_type": "bearer"}"""
            else """{"error": "bad_verification_code", "error_description": "The code is wrong"}""")
        }
        createContext("/api/v3/user") { exchange ->
            val account = accounts[exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]
            when {
                account == null -> exchange.reply(401, """{"message": "Bad credentials"}""")
                exchange.requestURI.path.endsWith("/emails") -> exchange.reply(200, account.second)
                else -> exchange.reply(200, account.first)
            }
        }
        start()
    }

    private val githubUrl = "http://localhost:${github.address.port}"

    @After
    fun stopGithub() = github.stop(0)

    /**
     * The first login joins the GitHub account to the user with its verified primary address; the
     * next one finds the account again. A state is good for one landing.
     */
    @Test
    fun logsInWithTheCodeGithubGives() {
        val adminId = service.restoreAdmin("Adm1n-s3cret")
        service.asRoot { legacyTransactional { XdUser.resolve(adminId)!!.profile.createOrUpdateEmail("octo@example.com", true) } }
        val moduleId = module()

        val (first, state) = login(moduleId, "c0de")
        assertEquals(303, first.responseCode)
        assertTrue(first.getHeaderField("Location"), first.getHeaderField("Location").startsWith("${service.rest}/oauth2/auth"))
        assertTrue(cookies(first).isNotEmpty())
        fun accounts() = legacyTransactional {
            XdGithubUserDetails.all().asSequence().map { listOf(it.user.uuid, it.login, it.fullName, it.email?.email, it.authModule?.uuid) }.toList()
        }
        assertEquals(listOf(listOf(adminId, "octo", "Octo Cat", "octo@example.com", moduleId)), accounts())

        val replay = service.get("/api/rest/oauth2/interactive/login/$moduleId/land?code=c0de&state=$state")
        assertEquals(303, replay.responseCode)
        assertFalse(replay.getHeaderField("Location"), replay.getHeaderField("Location").startsWith("${service.rest}/oauth2/auth"))
        assertTrue(cookies(replay).isEmpty())

        val second = login(moduleId, "c0de").first
        assertEquals(303, second.responseCode)
        assertTrue(cookies(second).isNotEmpty())
        assertEquals(1, accounts().size)
    }

    /**
     * A wrong code and a GitHub account of no known address end on the login page with the error
     * and no session: a new user would need a licence with room for one, and none ships.
     */
    @Test
    fun refusedLandingsLogNobodyIn() {
        val moduleId = module()
        val users = legacyTransactional { XdUser.all().asSequence().count() }
        for ((code, error) in listOf("wrong" to "bad_verification_code", "n3w" to "hub-auth-no-license")) {
            val landing = login(moduleId, code).first
            assertEquals(303, landing.responseCode)
            val location = landing.getHeaderField("Location")
            assertTrue(location, location.contains("/auth/login?") && location.contains(error))
            assertTrue(cookies(landing).isEmpty())
        }
        assertEquals(users, legacyTransactional { XdUser.all().asSequence().count() })
    }

    private fun module(): String = legacyTransactional {
        XdGithubAuthModule.new("GitHub").apply {
            url = githubUrl
            clientId = "app"
            clientSecret = "s3cret"
        }.uuid
    }

    /** The federated start, then the landing GitHub sends the browser to with the code; the landing and the state. */
    private fun login(moduleId: String, code: String): Pair<HttpURLConnection, String> {
        val start = service.get("/api/rest/oauth2/interactive/login/$moduleId/start")
        assertEquals(303, start.responseCode)
        val authorize = URI(start.getHeaderField("Location"))
        assertEquals("$githubUrl/login/oauth/authorize", authorize.toString().substringBefore('?'))
        val parameters = authorize.rawQuery.split('&').associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        assertEquals("app", parameters["client_id"])
        val landing = "${service.rest}/oauth2/interactive/login/$moduleId/land"
        assertEquals(landing, parameters["redirect_uri"])
        val state = parameters.getValue("state")
        return service.get("$landing?code=$code&state=${URLEncoder.encode(state, "UTF-8")}") to state
    }

    private fun cookies(connection: HttpURLConnection) =
            connection.headerFields["Set-Cookie"].orEmpty().map { it.substringBefore(';') }.filter { !it.endsWith("=") }

    private fun HttpExchange.reply(status: Int, body: String) {
        responseHeaders.add("Content-Type", "application/json")
        val bytes = body.toByteArray()
        sendResponseHeaders(status, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }
}
