package jetbrains.jetpass.service.bean

import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import kotlinx.dnq.query.first
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.servlet.FilterHolder
import org.eclipse.jetty.servlet.ServletContextHandler
import org.eclipse.jetty.servlet.ServletHolder
import org.glassfish.jersey.server.ServerProperties
import org.glassfish.jersey.servlet.ServletContainer
import org.junit.rules.ExternalResource
import org.junit.rules.TemporaryFolder
import org.springframework.context.ApplicationContext
import org.springframework.web.context.ContextLoader
import org.springframework.web.context.ContextLoaderListener
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext
import webr.framework.controller.RequestFilter
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import java.util.EnumSet
import javax.servlet.DispatcherType
import javax.ws.rs.core.HttpHeaders

/**
 * The service started as its web application would be (Spring's context listener with
 * [JetPassServiceConfiguration], the web layer's request filter on /api, Jersey with
 * [JetPassResourceConfig] at /api/rest, plus the [providers] of the test) over a temporary store, on a free port of
 * localhost that is open before the context starts, so that the service's home URL is its own [url]. A @Rule or a @ClassRule.
 */
class JetPassServiceRule(private vararg val providers: Class<*>) : ExternalResource() {
    private val tmp = TemporaryFolder()
    private lateinit var server: Server

    val port: Int get() = (server.connectors[0] as ServerConnector).localPort

    /** The service's own address, its home URL less the closing slash. */
    val url: String get() = "http://localhost:$port"

    /** The address of the service's REST API. */
    val rest: String get() = "$url/api/rest"

    val context: ApplicationContext get() = SpringUtils.getSpringContext()!!

    override fun before() {
        tmp.create()
        server = Server()
        server.addConnector(ServerConnector(server).apply { host = "localhost"; port = 0; open() })
        server.handler = ServletContextHandler().apply {
            setInitParameter(ContextLoader.CONTEXT_CLASS_PARAM, AnnotationConfigWebApplicationContext::class.java.name)
            setInitParameter(ContextLoader.CONFIG_LOCATION_PARAM, JetPassServiceConfiguration::class.java.name)
            setInitParameter(JetPassServiceConfiguration.DATABASE_LOCATION, tmp.newFolder().path)
            setInitParameter(JetPassServiceConfiguration.BASE_URL, "$url/")
            addEventListener(ContextLoaderListener())
            addFilter(FilterHolder(RequestFilter::class.java), "/api/*", EnumSet.of(DispatcherType.REQUEST))
            addServlet(ServletHolder(ServletContainer::class.java).apply {
                setInitParameter("javax.ws.rs.Application", JetPassResourceConfig::class.java.name)
                if (providers.isNotEmpty()) {
                    setInitParameter(ServerProperties.PROVIDER_CLASSNAMES, providers.joinToString(",") { it.name })
                }
            }, "/api/rest/*")
        }
        server.start()
    }

    override fun after() {
        server.stop()
        SpringUtils.setSpringContext(null)
        tmp.delete()
    }

    /** Gives the admin the main application made the password; the admin's id. */
    fun restoreAdmin(password: String): String {
        val jetPass = context.getBean(JetPassMainAppImpl::class.java)
        jetPass.admin.password = password
        jetPass.admin.restore = true
        jetPass.admin.init()
        return legacyTransactional { XdUser.all().first().uuid }
    }

    fun <T> asRoot(action: () -> T): T = context.getBean(HubPrincipalManager::class.java).runAsRoot(action)

    /** A GET of the [address] (absolute, or a path of the service) that does not follow redirects. */
    fun get(address: String): HttpURLConnection =
            (URL(if (address.startsWith("http")) address else "$url$address").openConnection() as HttpURLConnection).apply { instanceFollowRedirects = false }

    /** Sends the request to /api/rest/[path] with Basic credentials; the status, and the body if it is 200. */
    fun request(method: String, path: String, login: String, password: String, json: String? = null): Pair<Int, String?> {
        val connection = URL("$rest/$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.setRequestProperty(HttpHeaders.AUTHORIZATION, "Basic " + Base64.getEncoder().encodeToString("$login:$password".toByteArray()))
        if (json != null) {
            connection.doOutput = true
            connection.setRequestProperty(HttpHeaders.CONTENT_TYPE, "application/json")
            connection.outputStream.use { it.write(json.toByteArray()) }
        }
        val status = connection.responseCode
        return status to (if (status == 200) connection.inputStream.reader().readText() else null)
    }
}
