package jetbrains.youtrack.maintenance.jmx

import jetbrains.charisma.TrackerWebApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import java.lang.management.ManagementFactory
import javax.management.ObjectName

/**
 * The started tracker exports its telemetry beans to the platform MBean server: the clean-up settings of deleted
 * issues are read and changed through JMX, and the user sessions are counted there.
 */
class JmxAppLifecycleListenerTest {
    companion object {
        @ClassRule @JvmField
        val app = TrackerWebApp()
    }
    @Test
    fun telemetryIsReadAndChangedThroughJmx() {
        val jmx = ManagementFactory.getPlatformMBeanServer()
        val issues = ObjectName("jetbrains.youtrack:mbean=Issues")
        assertTrue(jmx.isRegistered(ObjectName("jetbrains.youtrack:mbean=UserSessions")))

        jmx.invoke(issues, "setDeletedIssuesRetentionMillis", arrayOf(3_600_000L), arrayOf("long"))
        assertEquals(3_600_000L, jmx.getAttribute(issues, "DeletedIssuesRetentionMillis"))
        assertEquals(0, jmx.getAttribute(issues, "DeletedIssuesCount"))
    }
}
