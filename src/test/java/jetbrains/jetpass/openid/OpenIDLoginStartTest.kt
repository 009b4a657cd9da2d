package jetbrains.jetpass.openid

import com.sun.net.httpserver.HttpServer
import jetbrains.jetpass.auth.module.openid.dnq.xd.XdOpenIDAuthModule
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.service.bean.JetPassServiceRule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import java.net.InetSocketAddress
import java.util.Collections

/**
 * The OpenID 2.0 module of the started user service: the login start discovers the provider at the
 * module's URL (a small local provider) and sends the user to the provider's endpoint.
 */
class OpenIDLoginStartTest {
    @get:Rule
    val service = JetPassServiceRule()
    private val provider = HttpServer.create(InetSocketAddress("localhost", 0), 0)
    private val requests = Collections.synchronizedList(mutableListOf<String>())

    @After
    fun stop() = provider.stop(0)

    @Test
    fun loginStartSendsTheUserToTheDiscoveredProvider() {
        val providerUrl = "http://localhost:${provider.address.port}"
        // The provider's identifier answers discovery with an XRDS document naming its endpoint; association is refused.
        provider.createContext("/") { exchange ->
            requests.add("${exchange.requestMethod} ${exchange.requestURI.path}")
            val xrds = """<?xml version="1.0" encoding="UTF-8"?><xrds:XRDS xmlns:xrds="xri://${'$'}xrds" xmlns="xri://${'$'}xrd*(${'$'}v*2.0)">
                <XRD><Service priority="0"><Type>http://specs.openid.net/auth/2.0/server</Type><URI>$providerUrl/op</URI></Service></XRD></xrds:XRDS>""".toByteArray()
            if (exchange.requestURI.path == "/id") {
                exchange.responseHeaders.add("Content-Type", "application/xrds+xml")
                exchange.sendResponseHeaders(200, xrds.size.toLong())
                exchange.responseBody.use { it.write(xrds) }
            } else {
                exchange.sendResponseHeaders(404, -1)
                exchange.close()
            }
        }
        provider.start()
        val moduleId = service.asRoot { legacyTransactional { XdOpenIDAuthModule.new("Local OpenID", "$providerUrl/id").uuid } }

        val start = service.get("/api/rest/oauth2/interactive/login/$moduleId/start")
        assertEquals(303, start.responseCode)
        val location = start.getHeaderField("Location")
        assertTrue(location, location.startsWith("$providerUrl/op?"))
        assertTrue(location, location.contains("openid.mode=checkid_setup"))
        assertTrue(location, location.contains("openid.return_to=" + java.net.URLEncoder.encode("${service.url}/", "UTF-8")))
        assertTrue(requests.toString(), "GET /id" in requests)
    }
}
