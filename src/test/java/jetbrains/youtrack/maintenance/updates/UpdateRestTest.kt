/*
 * Before each test, a fixed product list is served from a JDK HttpServer on a free local port, and
 * the raw query of each request is recorded. The service locator is made to return a
 * CentralManager whose application name is "Tracker". The test points UpdateRest at an https
 * address with no listener and at the local server as fallback. It then asks for newer builds and
 * channels, so every answer must come through the fallback.
 */
package jetbrains.youtrack.maintenance.updates

import com.sun.net.httpserver.HttpServer
import jetbrains.springframework.configuration.runtime.IServiceLocator
import jetbrains.springframework.configuration.runtime.ServiceLocator
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import webr.framework.controller.CentralManager
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import java.net.ServerSocket

/** The update check reads the products of the update site and offers the release channel only when its build is newer. */
class UpdateRestTest {
    /**
     * Port 0 lets the system choose a free port, and a backlog of 0 uses the system default.
     */
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
    private val queries = mutableListOf<String>()

    @Before
    fun serveProducts() {
        val central = CentralManager().apply { applicationName = "Tracker" }
        ServiceLocator.init(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IServiceLocator::class.java)) { _, method, args ->
            when (method.name) {
                "getBean", "getOptionalBean" -> if (args[0] == "centralManager") central else null
                "beanDefined" -> args[0] == "centralManager"
                else -> null
            }
        } as IServiceLocator)
        // Only the "Tracker" product carries the codes JT and YT. Its eap build is 2018.1.100 and
        // its release build is 2017.3.12345. "Other" has a much higher build but only the code XX.
        val json = """{"product":[{"name":"Other","code":["XX"],"channel":[{"status":"release","url":"x","build":{"number":"99.0"}}]},
            {"name":"Tracker","code":["JT","YT"],"channel":[
              {"status":"eap","url":"http://localhost/eap","build":{"number":"2018.1.100"}},
              {"status":"release","url":"http://localhost/release","build":{"number":"2017.3.12345","message":"New build"}}]}]}"""
        server.createContext("/products") { exchange ->
            queries += exchange.requestURI.rawQuery ?: ""
            val body = json.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            // The length sent must equal the byte count of the body, which is why it is taken from
            // the encoded bytes rather than from the string.
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    @After
    fun stop() = server.stop(0)

    @Test
    fun releaseChannelIsOfferedOnlyForANewerBuildFallingBackFromHttps() {
        // Binding to port 0 and closing the socket at once yields a port that, right after, no one
        // is listening on.
        val closedPort = ServerSocket(0).use { it.localPort }
        val rest = UpdateRest().apply {
            // the https address does not answer, so the fallback address does
            updateUrl = "https://localhost:$closedPort/products"
            fallbackUpdateUrl = "http://localhost:${server.address.port}/products"
        }
        // The lower-case "yt" is expected to find the YT product. 2017.2.9999 is older than
        // 2017.3.12345, so the release channel is offered. The map is expected to be sent as the
        // query "b=2017.2.9999".
        val newer = rest.getNewerBuild("yt", ChannelStatus.RELEASE, "2017.2.9999", mapOf("b" to "2017.2.9999"))!!
        assertEquals("http://localhost/release", newer.url)
        assertEquals("New build", newer.build.message)
        assertEquals("b=2017.2.9999", queries.last())

        // An equal build gives null, and so does a code that matches no product, however old the
        // build given.
        assertNull(rest.getNewerBuild("YT", ChannelStatus.RELEASE, "2017.3.12345", emptyMap()))
        assertNull(rest.getNewerBuild("ZZ", ChannelStatus.RELEASE, "1", emptyMap()))
        // getChannel takes no current build, so it returns the EAP channel with no version
        // comparison.
        assertEquals("http://localhost/eap", rest.getChannel("YT", ChannelStatus.EAP, emptyMap())!!.url)
    }
}
