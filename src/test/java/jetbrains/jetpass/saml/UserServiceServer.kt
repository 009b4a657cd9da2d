package jetbrains.jetpass.saml

import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.service.bean.JetPassMainAppImpl
import jetbrains.jetpass.service.bean.JetPassResourceConfig
import jetbrains.jetpass.service.bean.JetPassServiceConfiguration
import jetbrains.jetpass.spring.SpringUtils
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.servlet.ServletContextHandler
import org.eclipse.jetty.servlet.ServletHolder
import org.glassfish.jersey.servlet.ServletContainer
import org.springframework.web.context.ContextLoader
import org.springframework.web.context.ContextLoaderListener
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext
import webr.framework.controller.RequestFilter
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import java.util.EnumSet
import javax.servlet.DispatcherType
import javax.ws.rs.core.HttpHeaders

/**
 * The user service started as its web application is (the Spring context of
 * [JetPassServiceConfiguration], Jersey with [JetPassResourceConfig] at /api/rest behind the web
 * layer's request filter, as in the bundle's web.xml) on a free
 * localhost port, over a store in [dataDir], with the home URL of its own address; the admin
 * logs in with [ADMIN_PASSWORD].
 */
class UserServiceServer(dataDir: File) : AutoCloseable {
    private val server = Server()
    private val connector = ServerConnector(server).apply { host = "localhost"; port = 0 }

    init {
        server.addConnector(connector)
        connector.open()
    }

    val url = "http://localhost:${connector.localPort}"

    init {
        server.handler = ServletContextHandler().apply {
            setInitParameter(ContextLoader.CONTEXT_CLASS_PARAM, AnnotationConfigWebApplicationContext::class.java.name)
            setInitParameter(ContextLoader.CONFIG_LOCATION_PARAM, JetPassServiceConfiguration::class.java.name)
            setInitParameter(JetPassServiceConfiguration.DATABASE_LOCATION, dataDir.path)
            setInitParameter(JetPassServiceConfiguration.BASE_URL, "$url/")
            addEventListener(ContextLoaderListener())
            addFilter(RequestFilter::class.java, "/api/*", EnumSet.of(DispatcherType.REQUEST))
            addServlet(ServletHolder(ServletContainer::class.java).apply {
                setInitParameter("javax.ws.rs.Application", JetPassResourceConfig::class.java.name)
            }, "/api/rest/*")
        }
        server.start()
        SpringUtils.getSpringContext()!!.getBean(JetPassMainAppImpl::class.java).admin.apply {
            password = ADMIN_PASSWORD
            restore = true
            init()
        }
    }

    fun <T> asRoot(action: () -> T): T = SpringUtils.getSpringContext()!!.getBean(HubPrincipalManager::class.java).runAsRoot(action)

    /** A GET that does not follow redirects, with the admin's Basic credentials if [asAdmin]. */
    fun get(address: String, asAdmin: Boolean = false): HttpURLConnection =
            (URL(if (address.startsWith("http")) address else "$url$address").openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = false
                if (asAdmin) setRequestProperty(HttpHeaders.AUTHORIZATION, "Basic " + Base64.getEncoder().encodeToString("admin:$ADMIN_PASSWORD".toByteArray()))
            }

    override fun close() {
        server.stop()
        SpringUtils.setSpringContext(null)
    }

    companion object {
        const val ADMIN_PASSWORD = "Adm1n-s3cret"
    }
}
