/*
 * Builds a log4j2 rolling file appender plugin whose log file sits in a folder chosen by whether
 * the deployment is hosted, and wraps the result so every Appender call goes to the built
 * RollingFileAppender. The factory first resolves the folder and makes the file path absolute. It
 * then takes the rolled-file pattern, layout, triggering policy and a rollover strategy from
 * Log4j2Factory, and that strategy deletes old files in the same folder.
 */
package jetbrains.youtrack.logging

import java.io.File

import jetbrains.charisma.main.ConfigurationUtil

import org.apache.logging.log4j.core.Appender
import org.apache.logging.log4j.core.Filter
import org.apache.logging.log4j.core.appender.AbstractAppender
import org.apache.logging.log4j.core.appender.RollingFileAppender
import org.apache.logging.log4j.core.config.Configuration
import org.apache.logging.log4j.core.config.plugins.Plugin
import org.apache.logging.log4j.core.config.plugins.PluginAttribute
import org.apache.logging.log4j.core.config.plugins.PluginConfiguration
import org.apache.logging.log4j.core.config.plugins.PluginElement
import org.apache.logging.log4j.core.config.plugins.PluginFactory

@Plugin(name = "HostedAwareRollingFileAppender", category = "Core", elementType = "appender")
class HostedAwareRollingFileAppender(delegate: AbstractAppender) : Appender by delegate {
    companion object {
        @PluginFactory
        @JvmStatic
        fun create(
            @PluginAttribute("name") name: String,
            @PluginAttribute("file") file: String,
            @PluginElement("filter") filter: Filter?,
            @PluginConfiguration config: Configuration
        ): HostedAwareRollingFileAppender {
            val folder = logFolder()
            // A relative file name is joined to the folder, and this absolute path is also the
            // base of the rolled-file pattern, so rolled files land beside the live one.
            val filePath = File(folder, file).absolutePath

            return RollingFileAppenderBuilder()
                .withName(name)
                .withFileName(filePath)
                .withFilePattern(Log4j2Factory.filePattern(filePath))
                .withFilter(filter)
                .withLayout(Log4j2Factory.layout("%d{DATE} %-5p [%-30.30c{1}] [%-15.15t] [%X{username}] %m%n"))
                .withCreateOnDemand(false)
                .withLocking(false)
                .withPolicy(Log4j2Factory.triggeringPolicy())
                .withStrategy(Log4j2Factory.rolloverStrategy(folder, config))
                .build()
                .let {
                    HostedAwareRollingFileAppender(it)
                }
        }

        /**
         * Hosted runs read only the hosted global property, with no default. Other runs prefer the
         * logDir property and fall back to .youtrack/logs under user.home.
         */
        private fun logFolder(): String {
            return if (ConfigurationUtil.isYoutrackHosted()) {
                System.getProperty("jetbrains.youtrack.hostedGlobalLogDir")
            } else {
                val fallbackForTests = "${System.getProperty("user.home")}/.youtrack/logs"
                System.getProperty("jetbrains.youtrack.logDir", fallbackForTests)
            }
        }
    }

    /**
     * Fixes the builder's self-referential type parameter so the chained with* calls return this
     * type and build() can be called on it.
     */
    class RollingFileAppenderBuilder : RollingFileAppender.Builder<RollingFileAppenderBuilder>()
}
