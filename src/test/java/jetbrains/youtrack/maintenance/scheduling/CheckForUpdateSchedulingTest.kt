package jetbrains.youtrack.maintenance.scheduling

import jetbrains.charisma.TrackerWebApp
import jetbrains.charisma.main.domainName
import jetbrains.charisma.scheduling.quartzScheduler
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.misc.UpdateChecker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.AfterClass
import org.junit.ClassRule
import org.junit.Test
import org.quartz.JobKey
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/**
 * The update check of the started tracker (CheckForUpdateScheduling, run once by its Quartz job) reads the products
 * of the update site its settings name (a local endpoint) and offers the newer release of its product.
 */
class CheckForUpdateSchedulingTest {
    companion object {
        /** The update site the settings name, a local endpoint; set before the application starts. */
        private val local = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
            start()
            System.setProperty("jetbrains.youtrack.updateUrl", "http://localhost:${address.port}/products")
            System.setProperty("jetbrains.youtrack.fallbackUpdateUrl", "http://localhost:${address.port}/products")
        }

        @ClassRule @JvmField
        val app = TrackerWebApp()

        @AfterClass @JvmStatic
        fun stopLocal() = local.stop(0)
    }

    @Test
    fun newerReleaseOfTheUpdateSiteIsOffered() {
        val queries = mutableListOf<String>()
        local.createContext("/products") { exchange ->
            synchronized(queries) { queries += exchange.requestURI.rawQuery ?: "" }
            val body = """{"product":[{"name":"Tracker","code":["TRACKER"],"channel":[
                {"status":"release","url":"http://localhost/download/1.2","build":{"number":"1.2","message":"Tracker 1.2 is out"}}]}]}"""
                    .toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        try {
            quartzScheduler.triggerJob(JobKey("CheckForUpdateScheduling", domainName))
            val checker = ServiceLocator.getBean("updateChecker") as UpdateChecker
            val end = System.currentTimeMillis() + 30_000
            while (!checker.recentResult.updateAvailable && System.currentTimeMillis() < end) {
                Thread.sleep(100)
            }
            assertTrue(checker.recentResult.message, checker.recentResult.updateAvailable)
            assertEquals("http://localhost/download/1.2", checker.recentResult.downloadUrl)
            assertEquals("Tracker 1.2 is out", checker.recentResult.message)
            // the build of build.properties is the one compared
            assertTrue(queries.toString(), queries.single().split('&').contains("b=0"))
        } finally {
            local.removeContext("/products")
        }
    }
}
