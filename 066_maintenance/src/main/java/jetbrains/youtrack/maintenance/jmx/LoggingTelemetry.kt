/*
 * Exposes the log directory and the debug logging categories as JMX attributes, and lets an
 * operator replace the categories through a JMX operation. The categories travel as one
 * newline-separated string: the getter joins the list with line breaks and the setter splits it
 * back into lines.
 */
package jetbrains.youtrack.maintenance.jmx

import java.io.File
import jetbrains.charisma.main.LocalScoped
import jetbrains.youtrack.api.misc.logFileService
import jetbrains.youtrack.api.webr.ContainerAware
import jetbrains.youtrack.api.webr.LocalScopedDelegate
import org.springframework.jmx.export.annotation.ManagedAttribute
import org.springframework.jmx.export.annotation.ManagedOperation
import org.springframework.jmx.export.annotation.ManagedResource
import org.springframework.stereotype.Component
import webr.framework.controller.BeanContainer
import webr.framework.controller.WebLocalScope

@ManagedResource
@Component("Logging")
@LocalScoped
class LoggingTelemetry : ContainerAware {

    override val container: BeanContainer = WebLocalScope.getContainer()

    @get:ManagedAttribute
    val logFolder: File by LocalScopedDelegate {
        File(System.getProperty("jetbrains.youtrack.logDir"))
    }

    @get:ManagedAttribute
    val debugCategories: String by LocalScopedDelegate {
        logFileService.debugCategories.joinToString("\n")
    }

    @ManagedOperation
    fun setDebugCategories(categories: String) {
        transactionalInScope {
            // Each line of the input becomes one category, so "a\nb" sets two categories, and an
            // empty string gives a single empty entry.
            logFileService.setDebugCategories(categories.lines())
        }
    }
}
