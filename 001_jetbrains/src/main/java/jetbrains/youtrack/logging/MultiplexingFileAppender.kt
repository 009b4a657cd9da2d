/*
 * Routes each Log4j2 event to a rolling file appender chosen by the event's "domain" context
 * value, or "local" when that value is absent. Per-domain appenders are built on the first event
 * for a domain and cached in a concurrent map. A companion registry keeps each plugin instance by
 * name, so stop(domain) can close one domain's appender across all instances. On hosted installs,
 * events lacking a servlet context go to a "fallback" logger instead.
 */
package jetbrains.youtrack.logging

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import jetbrains.charisma.main.ConfigurationUtil

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.apache.logging.log4j.core.Filter
import org.apache.logging.log4j.core.LogEvent
import org.apache.logging.log4j.core.appender.AbstractAppender
import org.apache.logging.log4j.core.appender.RollingFileAppender
import org.apache.logging.log4j.core.config.Configuration
import org.apache.logging.log4j.core.config.plugins.Plugin
import org.apache.logging.log4j.core.config.plugins.PluginAttribute
import org.apache.logging.log4j.core.config.plugins.PluginConfiguration
import org.apache.logging.log4j.core.config.plugins.PluginElement
import org.apache.logging.log4j.core.config.plugins.PluginFactory
import org.apache.logging.log4j.core.layout.PatternLayout

import webr.framework.controller.WebLocalScope

@Plugin(name = "MultiplexingFileAppender", category = "Core", elementType = "appender")
class MultiplexingFileAppender(name: String,
                               val file: String,
                               filter: Filter?,
                               layout: PatternLayout,
                               val config: Configuration) : AbstractAppender(name, filter, layout) {

    /**
     * Keyed by domain. Entries are added by createAppender and removed by either stop method or by
     * the companion stop(domain).
     */
    private val appenders = ConcurrentHashMap<String, RollingFileAppender>()

    override fun stop() {
        appenders.values.forEach { it.stop() }
        appenders.clear()
    }

    override fun stop(timeout: Long, timeUnit: TimeUnit): Boolean {
        appenders.values.forEach { it.stop() }
        appenders.clear()
        return super.stop(timeout, timeUnit)
    }

    override fun append(event: LogEvent) {
        // The servlet context value only decides the hosted fallback check below. The file an
        // event goes to is picked by the domain alone.
        val mdcContext: String? = event.contextData.getValue(WebLocalScope.MDC_SERVLET_CONTEXT_KEY)
        val domain = (event.contextData.getValue<String?>("domain") ?: "local")
        // Non-hosted events without a servlet context still reach a domain file, such as the
        // "local" one.
        if (mdcContext == null && ConfigurationUtil.isYoutrackHosted()) {
            // hosted events without a servlet context have no domain log to go to
            val logger: Logger = LogManager.getLogger("fallback")
            event.message?.formattedMessage?.let {
                logger.log(event.level, "LOST MESSAGE: $it")
            }
            logger.log(event.level, "No MDCContext found stacktrace:", Exception("Stack trace marker:"))
        } else {
            // Two threads can both miss here and both call createAppender. That race is settled
            // inside createAppender.
            var appender = appenders[domain]
            if (appender == null) {
                appender = createAppender(domain)
            }
            appender.append(event)
        }
    }

    /**
     * Gives the generic builder a concrete self type so that it can be instantiated.
     */
    class RollingFileAppenderBuilder() : RollingFileAppender.Builder<RollingFileAppenderBuilder>()

    private fun createAppender(domain: String): RollingFileAppender {
        val folder = Log4j2Factory.getLogFolder(domain)
        /**
         * The configured file name is resolved inside the domain's own folder, so "x.log" for
         * domain "a" goes into the folder for "a".
         */
        val filePath = File(folder, file).absolutePath
        val appender = RollingFileAppenderBuilder()
                .withName("${name}@${domain}")
                .withFileName(filePath)
                .withFilePattern(Log4j2Factory.filePattern(filePath))
                .withLayout(layout)
                .withFilter(filter)
                .withCreateOnDemand(true)
                .withPolicy(Log4j2Factory.triggeringPolicy())
                .withStrategy(Log4j2Factory.rolloverStrategy(folder, config))
                .build()
        /**
         * If another thread stored an appender first, this one's own appender is stopped and the
         * stored one is returned. This leaves one cached appender per domain.
         */
        val existing = appenders.putIfAbsent(domain, appender)
        if (existing != null) {
            appender.stop()
            return existing
        }
        return appender
    }

    companion object {
        private val appenderRegistry = ConcurrentHashMap<String, MultiplexingFileAppender>()

        /**
         * Removes and stops the domain's appender in every registered instance. The next event for
         * that domain builds a new appender.
         */
        fun stop(domain: String) {
            appenderRegistry.values.forEach {
                it.appenders.remove(domain)?.stop()
            }
        }

        @JvmStatic
        @PluginFactory
        fun create(@PluginAttribute("name") name: String,
                   @PluginAttribute("file") file: String,
                   @PluginElement("filter") filter: Filter?,
                   @PluginConfiguration configuration: Configuration): MultiplexingFileAppender {
            // The layout is fixed here rather than read from configuration. The %X fields are read
            // from the event's context data.
            val layout = Log4j2Factory.layout("%d{dd/MM/yy HH:mm:ss,SSS} %-5p [%X{requestId}@%-15.15t] [%-30.30c{1}] [%X{username}] %m%n")
            val appender = MultiplexingFileAppender(name, file, filter, layout, configuration)
            // Registering a second instance under the same name replaces the first in the
            // registry.
            appenderRegistry[name] = appender
            return appender
        }
    }
}
