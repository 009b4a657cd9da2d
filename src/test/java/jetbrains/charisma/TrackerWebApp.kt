package jetbrains.charisma

import jetbrains.charisma.persistence.user.UserImpl
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.exodus.database.transactional
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.webapp.WebAppContext
import org.junit.rules.ExternalResource
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files

/**
 * The bundle's web application (`003_jetbrains/src/main/bundle/apps/webapp/web`: its web.xml and
 * WEB-INF/tracker-startup.xml) started in the test's JVM as the launcher starts it (011
 * `SimpleJettyService`): Jetty on localhost, port 0, the service's properties as the context's init
 * parameters, a temporary data directory. Tests and server share one store.
 *
 * Use it as a class rule: `companion object { @ClassRule @JvmField val app = TrackerWebApp() }`.
 * The tracker's start is global to the JVM (its service locator and store are set up once), so the
 * first class starts the application and later classes share it; it stops when the JVM exits.
 * Each test stages its own data (e.g. a project with its own short name).
 */
class TrackerWebApp : ExternalResource() {
    val url: String get() = started.url
    val dataDir: File get() = started.dataDir

    /** The default client: [login] keeps its session cookie for the later calls. */
    val http: Client by lazy { Client(url) }

    override fun before() {
        started
    }

    /** Logs the user in through the old REST API on [http] (root by default); fails unless 200. */
    fun login(login: String = "root", password: String = "root"): Response = http.login(login, password)

    fun get(path: String, headers: Map<String, String> = emptyMap()): Response = http.get(path, headers)

    fun post(path: String, body: String? = null, contentType: String = FORM, headers: Map<String, String> = emptyMap()): Response =
            http.post(path, body, contentType, headers)

    fun put(path: String, body: String? = null, contentType: String = FORM, headers: Map<String, String> = emptyMap()): Response =
            http.request("PUT", path, body, contentType, headers)

    fun delete(path: String, headers: Map<String, String> = emptyMap()): Response = http.request("DELETE", path, null, FORM, headers)

    /** A new client with no session (another user, or nobody logged in). */
    fun client(): Client = Client(url)

    /**
     * Runs the block in a session of the tracker's store (committed when it returns, aborted when
     * it throws), the thread acting for the user of that login (root by default; null: nobody).
     */
    fun <T> inStore(asUser: String? = "root", block: (TransientStoreSession) -> T): T {
        val store = ServiceLocator.getBean<TransientEntityStore>("transientEntityStore")
        val previous = DnqUtils.bindThreadStore(store)
        try {
            return store.transactional { session ->
                val principals = ServiceLocator.getBean<PrincipalManager>("principalManager")
                principals.setTemporaryServerPrincipal(asUser?.let { UserImpl.findUser(it) ?: error("no user $it") })
                try {
                    block(session)
                } finally {
                    principals.unsetTemporaryServerPrincipal()
                }
            }
        } finally {
            DnqUtils.bindThreadStore(previous)
        }
    }

    class Response(val status: Int, val body: String, val headers: Map<String, List<String>>) {
        fun header(name: String): String? = headers.entries.firstOrNull { it.key.equals(name, true) }?.value?.firstOrNull()
        override fun toString() = "$status $body"
    }

    /** HTTP calls to the application, keeping the session cookie the server sets. */
    class Client(val url: String) {
        var cookie: String? = null

        fun login(login: String = "root", password: String = "root"): Response {
            val response = post("/rest/user/login?login=$login&password=$password")
            check(response.status == 200) { "login $login: $response" }
            return response
        }

        fun get(path: String, headers: Map<String, String> = emptyMap()): Response = request("GET", path, null, FORM, headers)

        fun post(path: String, body: String? = null, contentType: String = FORM, headers: Map<String, String> = emptyMap()): Response =
                request("POST", path, body, contentType, headers)

        /** Sends the request (redirects are not followed) and returns the status and the body, error or not. */
        fun request(method: String, path: String, body: String?, contentType: String, headers: Map<String, String>): Response {
            val connection = URL(url + path).openConnection() as HttpURLConnection
            connection.requestMethod = method
            connection.instanceFollowRedirects = false
            cookie?.let { connection.setRequestProperty("Cookie", it) }
            headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            if (body != null || method == "POST" || method == "PUT") {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", contentType)
                connection.outputStream.use { it.write((body ?: "").toByteArray()) }
            }
            val status = connection.responseCode
            val text = (if (status < 400) connection.inputStream else connection.errorStream)?.use { it.reader(Charsets.UTF_8).readText() } ?: ""
            connection.headerFields["Set-Cookie"]?.firstOrNull { it.startsWith("JSESSIONID=") }?.let { cookie = it.substringBefore(';') }
            return Response(status, text, connection.headerFields.filterKeys { it != null })
        }
    }

    private class Started(val url: String, val dataDir: File)

    companion object {
        const val FORM = "application/x-www-form-urlencoded"

        private val started: Started by lazy { start() }

        private fun start(): Started {
            val web = File("003_jetbrains/src/main/bundle/apps/webapp/web").absoluteFile
            val home = Files.createTempDirectory("tracker-webapp").toFile()
            val data = File(home, "data").apply { mkdirs() }
            val server = Server()
            val connector = ServerConnector(server).apply { host = "localhost"; port = 0 }
            server.addConnector(connector)
            connector.open()
            val port = connector.localPort
            // The service's configuration as the launcher writes it (service.properties, the bundle
            // properties, the service's own folders), which SimpleJettyService passes as init parameters.
            val properties = linkedMapOf(
                    "id" to "webapp",
                    "presentation-service-name" to "Web application",
                    "is-internal-service" to "true",
                    "listen" to "localhost",
                    "port" to port.toString(),
                    "context" to "/",
                    "base-url" to "http://localhost:$port/",
                    "data-dir" to data.path,
                    "logs-dir" to File(home, "logs").path,
                    "temp-dir" to File(home, "temp").path,
                    "is-debug-mode" to "false")
            server.handler = WebAppContext().apply {
                descriptor = File(web, "WEB-INF/web.xml").path
                resourceBase = web.path
                contextPath = "/"
                isParentLoaderPriority = true
                isThrowUnavailableOnStartupException = true
                properties.forEach { (name, value) -> setInitParameter(name, value) }
            }
            server.start()
            Runtime.getRuntime().addShutdownHook(Thread {
                server.stop()
                home.deleteRecursively()
            })
            return Started("http://localhost:$port", data)
        }
    }
}
