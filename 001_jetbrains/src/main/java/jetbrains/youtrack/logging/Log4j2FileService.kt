/*
 * Provides log file locations and lets callers raise named logger categories to DEBUG or TRACE at
 * runtime. Each update splits the input on the ":trace" suffix and first puts every category
 * touched earlier back to its recorded original level. It then applies the new levels and
 * refreshes the loggers. Categories without their own logger config get a new one, parented to the
 * config they had inherited.
 */
package jetbrains.youtrack.logging

import java.io.File
import java.util.concurrent.ConcurrentHashMap

import jetbrains.charisma.main.LocalScoped
import jetbrains.youtrack.api.misc.LogFile
import jetbrains.youtrack.api.misc.LogFileService

import org.apache.logging.log4j.Level
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.core.LoggerContext
import org.apache.logging.log4j.core.config.Configuration
import org.apache.logging.log4j.core.config.LoggerConfig
import org.springframework.stereotype.Service

@Service("logFileService")
@LocalScoped
class Log4j2FileService : LogFileService {
    /**
     * Uses the LogFile's name in lower case plus ".log", inside the current domain's folder.
     */
    override fun getLogFile(logFile: LogFile): File {
        return File(Log4j2Factory.getLogFolder(), "${logFile.name.toLowerCase()}.log")
    }

    /**
     * Original level per touched category. putIfAbsent keeps the first value seen, and entries are
     * never removed, so dropped categories are reverted on each call.
     */
    val sourceCategories = ConcurrentHashMap<String, Level>()

    @Volatile
    private var debugCategories = emptyList<String>()

    @Volatile
    private var traceCategories = emptyList<String>()

    /**
     * Trace entries get their suffix back, so the output can be passed straight to
     * setDebugCategories.
     */
    override fun getDebugCategories(): List<String> {
        return debugCategories + traceCategories.map { "$it:trace" }
    }

    /**
     * The lock keeps concurrent updates from interleaving, while the volatile fields let
     * getDebugCategories read without it.
     */
    @Synchronized
    override fun setDebugCategories(categories: Iterable<String>) {
        debugCategories = categories.filter { !it.endsWith(":trace") }.toList()
        // For example, ["a", "b:trace"] gives debug ["a"] and trace ["b"].
        traceCategories = categories.filter { it.endsWith(":trace") }.map { it.replace(":trace", "") }.toList()

        val ctx = LogManager.getContext(false) as LoggerContext
        val config = ctx.configuration

        // Must run before setLevel: listed categories are reset here and then raised again at
        // once.
        sourceCategories.forEach { category, level ->
            val loggerConfig = config.getLoggerConfig(category)
            loggerConfig.level = level
        }

        setLevel(config, debugCategories, Level.DEBUG)
        setLevel(config, traceCategories, Level.TRACE)

        // Makes existing Logger instances pick up the changed configs.
        ctx.updateLoggers()
    }

    private fun setLevel(
        config: Configuration,
        categories: List<String>,
        level: Level
    ) {
        categories.forEach { category ->
            val currentConfig = config.getLoggerConfig(category)
            // getLoggerConfig falls back to the nearest ancestor. In that case a new config copies
            // the ancestor's level, location flag, appender refs, properties and filter.
            val loggerConfig = if (config.loggers.containsKey(category)) currentConfig else {
                val openCtx = LogManager.getContext(false) as LoggerContext
                val currentLevel = currentConfig.level
                val includeLocation = currentConfig.isIncludeLocation.toString()
                val refs = currentConfig.appenderRefs.toTypedArray()
                val propertys = currentConfig.propertyList?.toTypedArray()
                LoggerConfig.createLogger(
                    true,
                    currentLevel, category, includeLocation, refs,
                    propertys, openCtx.configuration, currentConfig.filter
                ).apply {
                    // Registering it makes later lookups find the category exactly.
                    parent = currentConfig
                    config.addLogger(category, this)
                }
            }
            // For a new config this records the inherited level, e.g. root INFO for "x.y". A later
            // call without "x.y" sets it back to INFO.
            sourceCategories.putIfAbsent(category, currentConfig.level)
            loggerConfig.level = level
        }
    }
}
