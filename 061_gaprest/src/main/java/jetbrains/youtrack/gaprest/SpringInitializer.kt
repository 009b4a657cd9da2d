/*
 * Sets up the Spring service locator once per process, then runs per-domain local-scope
 * initialization for a servlet application. init reads the "domain" servlet init parameter and
 * takes a lock for that domain. Under a second, process-wide lock it does the one-time global
 * setup: it configures Log4j only when no local scope container exists yet, then scans XdModel
 * classes, then calls ServiceLocator.init. Afterwards, if no container existed, a fair semaphore
 * limits how many domains at once apply XdModel plugins, initialize metadata against the transient
 * store and fire the local after-init callbacks.
 */
package jetbrains.youtrack.gaprest

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import java.net.URLClassLoader
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Semaphore
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock
import javax.servlet.ServletContext
import jetbrains.exodus.query.QueryEngine
import jetbrains.mps.webr.runtime.servlet.WebApplicationClassPathXmlApplicationContext
import jetbrains.springframework.configuration.runtime.MyClassPathXmlApplicationContextCreator
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import kotlin.concurrent.withLock
import kotlinx.dnq.XdModel
import kotlinx.dnq.XdModelPlugins
import kotlinx.dnq.util.initMetaData
import mu.KLogging
import org.apache.logging.log4j.core.config.ConfigurationSource
import org.apache.logging.log4j.core.config.Configurator
import webr.framework.controller.BaseApplication
import webr.framework.controller.WebLocalClasspathXmlServiceLocator
import webr.framework.controller.WebLocalScope

object SpringInitializer : KLogging() {

    /**
     * The classpath*: prefix makes Spring collect every youtrack-spring-config.xml under any
     * directory on every class path root.
     */
    private val configLocation = arrayOf("classpath*:**/youtrack-spring-config.xml")

    /**
     * The permit count comes from a system property and defaults to 10. Because the semaphore is
     * fair, waiting domains get permits in the order they asked.
     */
    private val semaphore =
            Semaphore(Integer.getInteger("jetbrains.youtrack.initLocalScopesThreads", 10), true)

    /**
     * Shared by all domains, so the isInited check and ServiceLocator.init are one atomic step and
     * init runs at most once.
     */
    private val globalScopeLock = ReentrantLock()
    /**
     * Name of a system property. When it is true, the context is created with true as its second
     * argument and without the sorting resolver.
     */
    val ALLOW_BEAN_DUPLICATION = "jetbrains.youtrack.spring.allow_bean_duplication"

    // one lock per domain, "standalone" when no domain is configured
    private val localScopeLocks = ConcurrentHashMap<String, Lock>()

    fun init() {
        val servletContext = BaseApplication.getServletContext()
        val domain: String? = servletContext.getInitParameter("domain")

        // A missing domain maps to "standalone". Calls for the same domain run one after another,
        // while different domains only contend on the global lock and the semaphore.
        with(localScopeLocks.getOrPut(domain ?: "standalone") { ReentrantLock() }) {
            lock()
            try {
                val noLocalScope: Boolean = globalScopeLock.withLock {
                    // This is read under the global lock and returned from it, so the local-scope
                    // phase below runs only when no container existed at that moment.
                    val noLocalScopeResult = WebLocalScope.getContainerDontCreate() == null
                    // Later callers find the locator already set up and skip straight to returning
                    // the container state.
                    if (!ServiceLocator.isInited()) {
                        if (noLocalScopeResult) {
                            configureLog4J()
                        }

                        // Class scanning is finished before the Spring context is created.
                        configureXdModel(servletContext)

                        if (java.lang.Boolean.getBoolean(ALLOW_BEAN_DUPLICATION)) {
                            ServiceLocator.init(
                                    WebLocalClasspathXmlServiceLocator(
                                            configLocation,
                                            false,
                                            MyClassPathXmlApplicationContextCreator { WebApplicationClassPathXmlApplicationContext(configLocation, true) }
                                    )
                            )
                        } else {
                            ServiceLocator.init(
                                    WebLocalClasspathXmlServiceLocator(
                                            configLocation,
                                            false,
                                            MyClassPathXmlApplicationContextCreator {
                                                // An anonymous subclass that swaps in
                                                // SortingXMLPathMatchingResourcePatternResolver for
                                                // resolving the config locations.
                                                object : WebApplicationClassPathXmlApplicationContext(configLocation, false) {
                                                    override fun getResourcePatternResolver() = SortingXMLPathMatchingResourcePatternResolver(this)
                                                }
                                            }
                                    )
                            )
                        }
                    }
                    return@withLock noLocalScopeResult
                }

                if (ServiceLocator.isInited() && noLocalScope) {
                    hostedLog { "Starting initializing local scopes for $domain. ${semaphore.availablePermits()} permits available." }
                    // Blocks while the per-domain lock is still held, so other calls for the same
                    // domain wait as well.
                    semaphore.acquire()

                    hostedLog { "Spring context initialization permit acquired for $domain." }
                    try {
                        val engine = ServiceLocator.getBean("queryEngine") as QueryEngine

                        // The plugins are registered before initMetaData walks XdModel.hierarchy.
                        with(ServiceLocator.getBean("xdModelPlugins") as XdModelPlugins) {
                            XdModel.withPlugins(this)
                        }
                        initMetaData(XdModel.hierarchy, DnqUtils.getTransientStore() as TransientEntityStoreImpl)

                        ServiceLocator.fireLocalAfterInit()
                    } catch (t: Throwable) {
                        semaphore.release()
                        hostedLog { "Initialization permit released by $domain. ${semaphore.availablePermits()} permits available." }
                        throw t
                    }
                    semaphore.release()
                    hostedLog { "Initialization permit released by $domain. ${semaphore.availablePermits()} permits available." }
                }
            } finally {
                unlock()
            }
        }
    }

    /**
     * Read once, when the object is initialized.
     */
    private val isHosted = java.lang.Boolean.getBoolean("jetbrains.youtrack.hosted")

    /**
     * Takes a lambda so the message, which queries availablePermits, is built only for hosted
     * runs.
     */
    private fun hostedLog(msg: () -> String) {
        if (isHosted) {
            logger.info(msg)
        }
    }

    private fun configureXdModel(servletContext: ServletContext) {
        with(this::class.java.classLoader) {
            if (this is URLClassLoader) {
                logger.debug { "Classloader is an URLClassLoader, scanning its URLs for persistent class definitions" }
                // Keeps only URLs whose text contains one of the three prefixes. For example, a
                // jar path containing "dnq-" is scanned, while a jar without any of these prefixes
                // is skipped.
                with(urLs.filter { url ->
                    listOf("youtrack-", "charisma-", "dnq-").any {
                        url.toString().contains(it)
                    }
                }) {
                    XdModel.scanURLs("URLClassLoader.urls", toTypedArray())
                }
            } else {
                logger.debug { "Classloader is not an URLClassLoader, scanning web classpath for persistent class definitions" }
                XdModel.scanWebClasspath(servletContext)
            }
        }
    }

    private fun configureLog4J() {
        // Without a log4j2.xml on the class path, the logging the application already has stays.
        val config = this::class.java.classLoader.getResourceAsStream("log4j2.xml") ?: return
        // use closes the stream once the ConfigurationSource has been built.
        config.use { ConfigurationSource(it) }.also {
            // The cast to ClassLoader selects the initialize(ClassLoader, ConfigurationSource)
            // overload.
            Configurator.initialize(null as ClassLoader?, it)
        }
    }
}
