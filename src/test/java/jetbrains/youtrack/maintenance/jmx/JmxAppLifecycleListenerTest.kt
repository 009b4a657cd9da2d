package jetbrains.youtrack.maintenance.jmx

import jetbrains.charisma.TrackerWebApp
import jetbrains.charisma.main.domainName
import jetbrains.charisma.persistent.FreeDiskSpaceSamples
import jetbrains.charisma.scheduling.quartzScheduler
import jetbrains.charisma.stageIssue
import jetbrains.charisma.stageProject
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.query.toList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import jetbrains.springframework.configuration.runtime.ServiceLocator
import org.quartz.JobExecutionContext
import org.quartz.JobExecutionException
import org.quartz.JobKey
import org.quartz.impl.matchers.KeyMatcher
import org.quartz.listeners.JobListenerSupport
import java.lang.management.ManagementFactory
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.management.ObjectName

/**
 * The started tracker exports its telemetry beans to the platform MBean server: every attribute of the issues,
 * licence, logging and user session beans is read there, the clean-up settings of deleted issues are changed through
 * JMX, and the clean-up job run from JMX removes a logically deleted issue. The start schedules the store's other
 * housekeeping jobs (licence expiry messages, free disk space, stored size), each run once by its Quartz trigger.
 */
class JmxAppLifecycleListenerTest {
    companion object {
        @ClassRule @JvmField
        val app = TrackerWebApp()
    }
    private val jmx = ManagementFactory.getPlatformMBeanServer()
    private val issues = ObjectName("jetbrains.youtrack:mbean=Issues")

    @Test
    fun everyTelemetryAttributeIsReadThroughJmx() {
        for (bean in listOf("Issues", "License", "Logging", "UserSessions")) {
            val name = ObjectName("jetbrains.youtrack:mbean=$bean")
            for (attribute in jmx.getMBeanInfo(name).attributes) {
                jmx.getAttribute(name, attribute.name)
            }
        }
        app.login()
        assertTrue((jmx.getAttribute(ObjectName("jetbrains.youtrack:mbean=UserSessions"), "TotalSessionsCreated") as Int) > 0)
    }

    @Test
    fun deletedIssueCleanupRunFromJmxRemovesTheDeletedIssue() {
        app.stageProject("JMX")
        val id = app.stageIssue("JMX", "to be removed")
        app.inStore { XdIssue.all().toList().first { it.idReadable == id }.deleted = true }
        jmx.invoke(issues, "setDeletedIssuesRetentionMillis", arrayOf(0L), arrayOf("long"))
        assertEquals(0L, jmx.getAttribute(issues, "DeletedIssuesRetentionMillis"))
        assertEquals(1, jmx.getAttribute(issues, "DeletedIssuesCount"))

        assertEquals("Deleted issues cleanup was successfully set up", jmx.invoke(issues, "runDeletedIssueCleanup", null, null))
        val end = System.currentTimeMillis() + 30_000
        while (jmx.getAttribute(issues, "DeletedIssuesCount") != 0 && System.currentTimeMillis() < end) {
            Thread.sleep(100)
        }
        assertEquals(0, jmx.getAttribute(issues, "DeletedIssuesCount"))
    }

    @Test
    fun housekeepingJobsRunByTheirTriggers() {
        for (name in listOf("ExpirationCheckCacheScheduling", "InvalidateStorageScheduling", "VerifyUsableSpaceScheduling")) {
            val key = JobKey(name, domainName)
            assertTrue("$name is scheduled by the start", quartzScheduler.checkExists(key))
            val done = LinkedBlockingQueue<Any>()
            quartzScheduler.listenerManager.addJobListener(object : JobListenerSupport() {
                override fun getName() = "test-$name"
                override fun jobWasExecuted(context: JobExecutionContext, jobException: JobExecutionException?) {
                    done.add(jobException ?: "ran")
                }
            }, KeyMatcher.keyEquals(key))
            try {
                quartzScheduler.triggerJob(key)
                assertEquals(name, "ran", done.poll(60, TimeUnit.SECONDS))
            } finally {
                quartzScheduler.listenerManager.removeJobListener("test-$name")
            }
        }
        // the free disk space job's sample, against which its next run estimates when the disk is full
        assertNotNull(ServiceLocator.getBean<FreeDiskSpaceSamples>("freeDiskSpaceSamples").latestSample)
    }
}
