package jetbrains.youtrack.maintenance

import org.eclipse.jetty.server.Server
import org.eclipse.jetty.webapp.WebAppContext
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files

/**
 * The tracker's web application (apps/webapp of the bundle, its web.xml and tracker-startup.xml) started once in this
 * JVM on a local port over a temporary data and backups folder, as the bundle's start runs it; stopped when the JVM ends.
 */
object TrackerStart {
    val home: File = Files.createTempDirectory("tracker-jobs").toFile()
    val backupsDir = File(home, "backups")
    private val server = Server(InetSocketAddress("localhost", 0))

    init {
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
        Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    }

    fun start() = this
}
