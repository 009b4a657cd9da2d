package jetbrains.youtrack.maintenance

import com.sun.net.httpserver.HttpServer
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.webapp.WebAppContext
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files

/**
 * The tracker's web application (apps/webapp of the bundle, its web.xml and tracker-startup.xml) started once in this
 * JVM on a local port over a temporary data and backups folder, as the bundle's start runs it; stopped when the JVM
 * ends. The update site and the statistics service of its settings are [web], a local HTTP server the tests serve
 * their answers on.
 */
object TrackerStart {
    val home: File = Files.createTempDirectory("tracker-jobs").toFile()
    val backupsDir = File(home, "backups")
    val web: HttpServer = HttpServer.create(InetSocketAddress("localhost", 0), 0)
    private val server = Server(InetSocketAddress("localhost", 0))

    init {
        web.start()
        val local = "http://localhost:${web.address.port}"
        System.setProperty("jetbrains.youtrack.updateUrl", "$local/products")
        System.setProperty("jetbrains.youtrack.fallbackUpdateUrl", "$local/products")
        System.setProperty("jetbrains.youtrack.statistics.url", "$local/statistics")
        server.handler = WebAppContext().apply {
            contextPath = "/"
            resourceBase = File("003_jetbrains/src/main/bundle/apps/webapp/web").absolutePath
            isParentLoaderPriority = true
            isThrowUnavailableOnStartupException = true
            setInitParameter("data-dir", File(home, "data").path)
            setInitParameter("backups-dir", backupsDir.path)
            setInitParameter("base-url", "http://localhost/")
        }
        server.start()
        Runtime.getRuntime().addShutdownHook(Thread {
            server.stop()
            web.stop(0)
        })
    }

    fun start() = this
}
