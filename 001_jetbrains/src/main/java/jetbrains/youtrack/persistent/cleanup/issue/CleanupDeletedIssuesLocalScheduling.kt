/*
 * Keeps logically deleted issues around for a retention period, then removes them for good in
 * time-limited batches. Two triggers queue the same cleanup job on the injected job processor: a
 * cron fire at one random minute each hour, and application start when shouldSchedule allows it.
 * Each job copies its retention and timeout from the singleton config when it is created. It then
 * walks deleted issues, oldest update first, in one transient-store transaction.
 */
package jetbrains.youtrack.persistent.cleanup.issue

import jetbrains.exodus.database.transactional
import jetbrains.charisma.main.LocalScoped
import jetbrains.charisma.main.domainName
import jetbrains.charisma.persistent.CharismaJob
import jetbrains.charisma.scheduling.LocalCronScheduling
import jetbrains.exodus.core.execution.Job
import jetbrains.exodus.core.execution.JobProcessor
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.application.AppLifecycleListener
import jetbrains.youtrack.api.application.AppLifecycleListenerWithDeps
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.query.sortedBy
import mu.KLogging
import org.joda.time.DateTime
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service
import java.lang.System.currentTimeMillis

@Service("cleanupDeletedIssuesLocalScheduling")
@LocalScoped
class CleanupDeletedIssuesLocalScheduling : LocalCronScheduling(),
    AppLifecycleListenerWithDeps {

    @Autowired
    private lateinit var cleanupJobProcessor: JobProcessor

    @Autowired
    private lateinit var beforeDeleteListeners: List<BeforeDeleteIssueAppLifecycleListener>

    /**
     * Returning the before-delete listeners here makes every one of them a lifecycle dependency of
     * this scheduler.
     */
    override val dependencies: Iterable<AppLifecycleListener>
        get() = beforeDeleteListeners

    // random minute of every hour
    override val cron: String by lazy {
        "0 " + (Math.random() * 60).toInt() + " * * * ?"
    }

    override fun execute() {
        schedule("quartz")
    }

    override fun start() {
        // The base start runs first, before any start-time job is queued.
        super.start()
        if (shouldSchedule()) {
            schedule("start")
        }
    }

    fun schedule(sourceName: String) {
        // The config is read each time a job is queued, so a changed setting takes effect from the
        // next run.
        val config = XdDeleteIssuesConfig.get()
        val job = createCleanupJob(config, domainName, sourceName)
        cleanupJobProcessor.queue(job)
        logger.debug { "Queued $sourceName cleanup job [$domainName], retention: ${config.retentionMillis}, timeout: ${config.deletionTimeout}" }
    }

    private fun createCleanupJob(config: XdDeleteIssuesConfig, domainName: String, sourceName: String): Job = object : CharismaJob(domainName) {

        // Copied into the job when it is created, so a later config change does not alter a job
        // already queued.
        val retentionMillis = config.retentionMillis

        val timeout = config.deletionTimeout

        override fun execute() {
            // Both the timeout and the retention cutoff are measured from this single instant.
            val started = currentTimeMillis()
            var counter = 0
            DnqUtils.getTransientStore().transactional {

                val issues = XdIssue.all()
                    .query(XdIssue::deleted eq true)
                    .sortedBy(XdIssue::updated)
                    .asSequence()
                for (issue in issues) {
                    val currentTime = currentTimeMillis()
                    // The timeout is checked before each issue; break leaves only the loop, so the
                    // transaction block still finishes normally.
                    if (started + timeout < currentTime) {
                        logger.info { "Terminated $sourceName cleanup job [$domainName] by timeout: $timeout ms" }
                        break
                    }
                    // Skips issues updated too recently: with retention 15 days and a start on day
                    // 20, an issue updated on day 6 gives 21 > 20 and is kept.
                    if (issue.updated + retentionMillis > started) {
                        continue
                    }

                    issue.delete()
                    counter++
                }
            }
            // The logged date is the retention cutoff, start minus retention.
            logger.info { "Completed $sourceName cleanup job [$domainName]: removed $counter issues logically deleted before ${DateTime(started - retentionMillis)}" }
        }
    }

    companion object : KLogging()
}
