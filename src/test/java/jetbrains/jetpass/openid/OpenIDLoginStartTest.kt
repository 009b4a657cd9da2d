package jetbrains.jetpass.openid

import com.sun.net.httpserver.HttpServer
import jetbrains.jetpass.auth.module.openid.dnq.xd.XdOpenIDAuthModule
import jetbrains.jetpass.auth.module.openid.dnq.xd.XdOpenIDUserDetails
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.service.bean.JetPassServiceRule
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import kotlinx.dnq.query.asSequence
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Collections

/**
 * The OpenID 2.0 module of the started user service: the login start discovers the provider at the
 * module's URL (a small local provider) and sends the user to the provider's endpoint; the landing
 * with the provider's positive assertion, checked with the provider directly, logs the user in.
 */
class OpenIDLoginStartTest {
    @get:Rule
    val service = JetPassServiceRule()
    private val provider = HttpServer.create(InetSocketAddress("localhost", 0), 0)
    private val providerUrl = "http://localhost:${provider.address.port}"
    private val requests = Collections.synchronizedList(mutableListOf<String>())

    init {
        // The provider's identifier (/id) and a user's identifier (/user) answer discovery with XRDS documents naming
        // its endpoint; the endpoint refuses association and confirms its assertions when asked directly.
        provider.createContext("/") { exchange ->
            requests.add("${exchange.requestMethod} ${exchange.requestURI.path}")
            val type = mapOf("/id" to "server", "/user" to "signon")[exchange.requestURI.path]
            val body = exchange.requestBody.reader().readText()
            val answer = when {
                type != null -> """<?xml version="1.0" encoding="UTF-8"?><xrds:XRDS xmlns:xrds="xri://${'$'}xrds" xmlns="xri://${'$'}xrd*(${'$'}v*2.0)">
                    <XRD><Service priority="0"><Type>http://specs.openid.net/auth/2.0/$type</Type><URI>$providerUrl/op</URI></Service></XRD></xrds:XRDS>"""
                "openid.mode=check_authentication" in body -> "ns:http://specs.openid.net/auth/2.0\nis_valid:true\n"
                else -> null
            }?.toByteArray()
            if (answer != null) {
                exchange.responseHeaders.add("Content-Type", if (type != null) "application/xrds+xml" else "text/plain")
                exchange.sendResponseHeaders(200, answer.size.toLong())
                exchange.responseBody.use { it.write(answer) }
            } else {
                exchange.sendResponseHeaders(404, -1)
                exchange.close()
            }
        }
        provider.start()
    }

    @After
    fun stop() = provider.stop(0)

    @Test
    fun loginStartSendsTheUserToTheDiscoveredProvider() {
        val moduleId = service.asRoot { legacyTransactional { XdOpenIDAuthModule.new("Local OpenID", "$providerUrl/id").uuid } }

        val start = service.get("/api/rest/oauth2/interactive/login/$moduleId/start")
        assertEquals(303, start.responseCode)
        val location = start.getHeaderField("Location")
        assertTrue(location, location.startsWith("$providerUrl/op?"))
        assertTrue(location, location.contains("openid.mode=checkid_setup"))
        assertTrue(location, location.contains("openid.return_to=" + URLEncoder.encode("${service.url}/", "UTF-8")))
        assertTrue(requests.toString(), "GET /id" in requests)
    }

    /**
     * The first landing joins the identifier to the user with the verified address the provider gave; the next one
     * finds the identifier again.
     */
    @Test
    fun landingLogsInTheUserOfTheVerifiedAddressAndFindsTheIdentifierAgain() {
        val adminId = service.restoreAdmin("Adm1n-s3cret")
        val moduleId = service.asRoot {
            legacyTransactional {
                XdUser.resolve(adminId)!!.profile.createOrUpdateEmail("octo@example.com", true)
                XdOpenIDAuthModule.new("Local OpenID", "$providerUrl/id").apply {
                    emailSchema = "http://axschema.org/contact/email"
                    isEmailVerified = true
                }.uuid
            }
        }
        for (nonce in listOf("a", "b")) {
            val start = service.get("/api/rest/oauth2/interactive/login/$moduleId/start").getHeaderField("Location")
            val returnTo = URLDecoder.decode(start.substringAfter("openid.return_to=").substringBefore('&'), "UTF-8")
            val assertion = mapOf("ns" to "http://specs.openid.net/auth/2.0", "mode" to "id_res", "op_endpoint" to "$providerUrl/op",
                    "claimed_id" to "$providerUrl/user", "identity" to "$providerUrl/user", "return_to" to returnTo,
                    "response_nonce" to Instant.now().truncatedTo(ChronoUnit.SECONDS).toString() + nonce, "assoc_handle" to "h",
                    "ns.ax" to "http://openid.net/srv/ax/1.0", "ax.mode" to "fetch_response",
                    "ax.type.email" to "http://axschema.org/contact/email", "ax.value.email" to "octo@example.com")
            val signed = assertion.keys.filter { it != "ns" && it != "mode" }.joinToString(",")
            val query = (assertion + mapOf("signed" to signed, "sig" to "c2ln")).entries
                    .joinToString("&") { "openid.${it.key}=" + URLEncoder.encode(it.value, "UTF-8") }
            val landing = service.get("$returnTo&$query")
            assertEquals(303, landing.responseCode)
            assertTrue(landing.getHeaderField("Location"), landing.getHeaderField("Location").startsWith("${service.rest}/oauth2/auth"))
            assertEquals(listOf(listOf(adminId, "$providerUrl/user", moduleId)), legacyTransactional {
                XdOpenIDUserDetails.all().asSequence().map { listOf(it.user.uuid, it.identifier, it.authModule.uuid) }.toList()
            })
        }
        assertTrue(requests.toString(), "POST /op" in requests)
    }
}
