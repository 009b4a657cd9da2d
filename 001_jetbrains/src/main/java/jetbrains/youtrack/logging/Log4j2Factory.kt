/*
 * Holds shared helpers for log file rotation: the rolled-file name pattern, a time-or-size
 * trigger, a rollover strategy that deletes old files, a UTF-8 pattern layout and the per-domain
 * log folder. Retention follows the extendedLogStorage system property. When it is true, files get
 * monthly names and are deleted after 365 days; otherwise they get daily names and 30 days.
 * filePattern and deleteAction each read this flag, so they must stay in agreement.
 */
package jetbrains.youtrack.logging

import java.nio.charset.StandardCharsets

import org.apache.logging.log4j.core.appender.rolling.CompositeTriggeringPolicy
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy
import org.apache.logging.log4j.core.appender.rolling.RolloverStrategy
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy
import org.apache.logging.log4j.core.appender.rolling.TimeBasedTriggeringPolicy
import org.apache.logging.log4j.core.appender.rolling.TriggeringPolicy
import org.apache.logging.log4j.core.appender.rolling.action.DeleteAction
import org.apache.logging.log4j.core.appender.rolling.action.Duration
import org.apache.logging.log4j.core.appender.rolling.action.IfLastModified
import org.apache.logging.log4j.core.appender.rolling.action.PathCondition
import org.apache.logging.log4j.core.appender.rolling.action.PathSortByModificationTime
import org.apache.logging.log4j.core.config.Configuration
import org.apache.logging.log4j.core.layout.PatternLayout
import org.slf4j.MDC

object Log4j2Factory {
    /**
     * Read on first access and cached, so later changes to the property have no effect. The value
     * is null when the property is missing, and null does not equal true.
     */
    val EXTENDED_LOG_STORAGE_ALLOWED: Lazy<Boolean?> = lazy {
        System.getProperty("jetbrains.youtrack.extendedLogStorage")?.toBoolean()
    }

    /**
     * The domain defaults to the calling thread's MDC value, or "local". Every "{domain}" in the
     * logDir property is replaced, e.g. "/logs/{domain}" with domain "d1" gives "/logs/d1".
     */
    fun getLogFolder(domain: String = MDC.get("domain") ?: "local"): String {
        return System.getProperty("jetbrains.youtrack.logDir").replace(oldValue = "{domain}", newValue = domain)
    }

    /**
     * Rolls over when either trigger fires: the time trigger follows the pattern's finest date
     * unit (month or day), and the size trigger fires at 10 MB.
     */
    fun triggeringPolicy(): TriggeringPolicy = CompositeTriggeringPolicy.createPolicy(
        TimeBasedTriggeringPolicy.newBuilder().build(),
        SizeBasedTriggeringPolicy.createPolicy("10 MB")
    )

    fun rolloverStrategy(folderPath: String, config: Configuration): RolloverStrategy {
        return DefaultRolloverStrategy.newBuilder()
            .withConfig(config)
            .withCustomActions(arrayOf(deleteAction(folderPath, config)))
            .build()
    }

    fun layout(layout: String): PatternLayout {
        return PatternLayout.newBuilder()
            .withCharset(StandardCharsets.UTF_8)
            .withPattern(layout)
            .build()
    }

    /**
     * The %i counter separates several size-triggered rollovers in one period, e.g.
     * app.log.03-15_1 and app.log.03-15_2.
     */
    fun filePattern(filePath: String): String {
        return when {
            EXTENDED_LOG_STORAGE_ALLOWED.value == true -> "$filePath.%d{MMM}_%i" //Each log is kept for 365 days.
            else -> "$filePath.%d{MM-dd}_%i" //Each log file is kept for 30 days.
        }
    }

    /**
     * Scans only the folder itself (depth 1) without following links, oldest first. Any file there
     * last modified longer ago than the duration is deleted, not only files of this appender.
     */
    private fun deleteAction(
        folderPath: String,
        config: Configuration
    ) = when {
        EXTENDED_LOG_STORAGE_ALLOWED.value == true -> Duration.parse("365d") //Each log is kept for 365 days.
        else -> Duration.parse("30d") //Each log file is kept for 30 days.
    }.let { duration ->
        DeleteAction.createDeleteAction(
            folderPath,
            false,
            1,
            false,
            PathSortByModificationTime.createSorter(false),
            arrayOf(
                IfLastModified.createAgeCondition(
                    duration,
                    *emptyArray<PathCondition>()
                )
            ),
            null,
            config
        )
    }
}
