/*
 * Exposes JMX maintenance for soft-deleted issues: it counts and pages through issues whose
 * deleted flag is set, restores one by its readable id, and reads or writes the retention and
 * timeout held in the shared XdDeleteIssuesConfig. It can also ask the cleanup scheduling bean to
 * run. Each property accessor and operation wraps its work in transactionalInScope, so every JMX
 * call does its persistent access inside that scope.
 */
package jetbrains.youtrack.maintenance.jmx

import jetbrains.charisma.main.LocalScoped
import jetbrains.charisma.main.principalManager
import jetbrains.charisma.service.userService
import jetbrains.youtrack.api.webr.ContainerAware
import jetbrains.youtrack.api.webr.LocalScopedDelegate
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.cleanup.issue.CleanupDeletedIssuesLocalScheduling
import jetbrains.youtrack.persistent.cleanup.issue.XdDeleteIssuesConfig
import jetbrains.springframework.configuration.runtime.ServiceLocator
import kotlinx.dnq.query.drop
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.size
import kotlinx.dnq.query.take
import kotlinx.dnq.query.toList
import org.springframework.jmx.export.annotation.ManagedAttribute
import org.springframework.jmx.export.annotation.ManagedOperation
import org.springframework.jmx.export.annotation.ManagedResource
import org.springframework.stereotype.Component
import webr.framework.controller.BeanContainer
import webr.framework.controller.WebLocalScope

@ManagedResource
@Component("Issues")
@LocalScoped
class IssuesTelemetry : ContainerAware {
    override val container: BeanContainer = WebLocalScope.getContainer()
    /**
     * Filters and counts in the query itself, so no issue entities are loaded just to get the
     * number.
     */
    @get:ManagedAttribute
    val deletedIssuesCount by LocalScopedDelegate { XdIssue.all().filter { it.deleted eq true }.size() }

    /**
     * Both accessors go through XdDeleteIssuesConfig.get(), so a JMX write changes the same config
     * the cleanup reads.
     */
    @get:ManagedAttribute
    @set:ManagedOperation
    var deletedIssuesRetentionMillis: Long
        get() = transactionalInScope { XdDeleteIssuesConfig.get().retentionMillis }
        set(millis) = transactionalInScope { XdDeleteIssuesConfig.get().retentionMillis = millis }

    @get:ManagedAttribute
    @set:ManagedOperation
    var deletedIssuesCleanupTimeout: Long
        get() = transactionalInScope { XdDeleteIssuesConfig.get().deletionTimeout }
        set(millis) = transactionalInScope { XdDeleteIssuesConfig.get().deletionTimeout = millis }

    /**
     * Returns at most 50 issues per call after skipping the given count, so skip=100 gives the
     * 101st to 150th deleted issue. Each line reads "ABC-7 summary", and the result is an empty
     * string when nothing matches.
     */
    @ManagedOperation
    fun listDeletedIssues(skip: Int = 0) = transactionalInScope {
        XdIssue.all().filter { it.deleted eq true }.drop(skip).take(50).toList().joinToString("\n") {
            "${it.project.shortName}-${it.numberInProject} ${it.summary}"
        }
    }

    // id is expected as "<project short name>-<number in project>"
    @ManagedOperation
    fun restoreIssue(id: String) = transactionalInScope {
        val user = userService.root
        try {
            // Acts as root so the restore is allowed; the finally block drops the principal even
            // when parsing or lookup throws.
            principalManager.setTemporaryServerPrincipal(user)
            // An id without "-" throws IndexOutOfBoundsException, and a non-numeric second part
            // throws NumberFormatException. Numbers repeat across projects, so the query matches
            // the number and the short name is checked in memory.
            val issues = XdIssue.all().filter { it.numberInProject eq id.split("-")[1].toLong() }.toList()
            val issue = issues.find { it.project.shortName == id.split("-")[0] }
            if (issue == null) {
                "Can't find issue $id"
            } else {
                issue.unmarkDeleted()
                issue.draftOwner = null
                "Issue $id restored"
            }
        } finally {
            principalManager.unsetTemporaryServerPrincipal()
        }
    }

    @ManagedOperation
    fun runDeletedIssueCleanup() = transactionalInScope {
        val name = "cleanupDeletedIssuesLocalScheduling"
        // Fetched by name at call time; the cast throws if that bean has another type.
        val scheduling = ServiceLocator.getBean(name) as CleanupDeletedIssuesLocalScheduling
        if (scheduling.shouldExecute()) {
            scheduling.schedule("manual")
            "Deleted issues cleanup was successfully set up"
        } else {
            "Can not run deleted issues cleanup, please enable feature flag"
        }
    }
}
