package jetbrains.youtrack.maintenance.scheduling

import com.sun.net.httpserver.HttpServer
import jetbrains.charisma.TrackerWebApp
import jetbrains.charisma.main.domainName
import jetbrains.charisma.persistent.applicationMetaDataAux
import jetbrains.charisma.scheduling.quartzScheduler
import jetbrains.youtrack.persistent.XdUser
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.quartz.JobKey
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The server statistics job of the started tracker (SendServerStatisticsScheduling, run once by its Quartz job), with
 * collection allowed in the settings, posts the instance's usage figures to the statistics address its settings name
 * (a local endpoint); banned users' profiles are left out of the counts.
 */
class SendServerStatisticsSchedulingTest {
    companion object {
        private val posts = LinkedBlockingQueue<Map<String, String>>()

        /** The statistics service the settings name, a local endpoint; set before the application starts. */
        private val local = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
            createContext("/report") { exchange ->
                val form = exchange.requestBody.use { it.reader(Charsets.UTF_8).readText() }
                exchange.sendResponseHeaders(200, -1)
                exchange.close()
                posts += form.split('&').associate {
                    it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8")
                }
            }
            start()
            System.setProperty("jetbrains.youtrack.statistics.url", "http://localhost:${address.port}/report")
        }

        @ClassRule @JvmField
        val app = TrackerWebApp()

        @AfterClass @JvmStatic
        fun stopLocal() = local.stop(0)
    }

    @Test
    fun serverStatisticsArePostedToTheSettingsAddress() {
        app.inStore {
            applicationMetaDataAux.allowStatisticsCollection = true
            XdUser.findUser("guest")!!.banned = true
        }
        quartzScheduler.triggerJob(JobKey("SendServerStatisticsScheduling", domainName))
        val post = posts.poll(30, TimeUnit.SECONDS) ?: throw AssertionError("no statistics posted")
        assertTrue(post.toString(), post.getValue("ytsa-InstUUID").isNotEmpty())
        // the server's own report: the instance stands for the user too
        assertEquals(post.getValue("ytsa-InstUUID"), post.getValue("ytsa-UserUUID"))
        val common = post.getValue("ytsa-Common").split(';', ',').associate { it.substringBefore('=') to it.substringAfter('=') }
        // root and the banned guest; only root's profile counts among the active ones
        assertEquals(common.toString(), "2", common["ytsa-AllUsersCount"])
        assertEquals(common.toString(), "1", common["ytsa-UsersWithOldFSI"])
        assertEquals(common.toString(), "0", common["ytsa-UsersWithNewFSI"])
        assertEquals(common.toString(), "false", common["ytsa-Hosted"])
    }
}
