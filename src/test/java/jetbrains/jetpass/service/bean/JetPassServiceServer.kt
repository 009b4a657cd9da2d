package jetbrains.jetpass.service.bean

import jetbrains.jetpass.spring.SpringUtils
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
import java.net.InetSocketAddress
import java.util.EnumSet
import javax.servlet.DispatcherType

/**
 * The user service started as the web application starts it (Spring's context listener with
 * [JetPassServiceConfiguration], the web layer's request filter on /api, Jersey with
 * [JetPassResourceConfig] at /api/rest) on a free local port, over a temporary store. [providers]
 * are extra Jersey classes of the test.
 */
class JetPassServiceServer(private vararg val providers: Class<*>) : ExternalResource() {
    private val tmp = TemporaryFolder()
    private val server = Server(InetSocketAddress("localhost", 0))

    val context: ApplicationContext get() = SpringUtils.getSpringContext()!!

    val port: Int get() = (server.connectors[0] as ServerConnector).localPort

    /** The address of the service's REST API. */
    val rest: String get() = "http://localhost:$port/api/rest"

    override fun before() {
        tmp.create()
        server.handler = ServletContextHandler().apply {
            setInitParameter(ContextLoader.CONTEXT_CLASS_PARAM, AnnotationConfigWebApplicationContext::class.java.name)
            setInitParameter(ContextLoader.CONFIG_LOCATION_PARAM, JetPassServiceConfiguration::class.java.name)
            setInitParameter(JetPassServiceConfiguration.DATABASE_LOCATION, tmp.newFolder().path)
            setInitParameter(JetPassServiceConfiguration.BASE_URL, "http://localhost/")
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
}
