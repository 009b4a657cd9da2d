package jetbrains.charisma.persistent.globalSettings

import jetbrains.charisma.TrackerWebApp
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.GreenMailUtil
import com.icegreen.greenmail.util.ServerSetup
import jetbrains.charisma.main.principalManager
import jetbrains.charisma.persistent.notificationsConfig
import jetbrains.exodus.database.transactional
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.persistent.XdNotificationsConfig
import jetbrains.youtrack.persistent.XdUser
import org.glassfish.jersey.internal.MapPropertiesDelegate
import org.glassfish.jersey.server.CloseableService
import org.glassfish.jersey.server.ContainerRequest
import jetbrains.mps.webr.rpc.rest.filter.runtime.TransactionalResourceFilter
import java.io.Closeable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import java.lang.reflect.Proxy
import java.net.URI
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.mail.internet.InternetAddress
import javax.ws.rs.container.AsyncResponse
import javax.ws.rs.core.Response

/**
 * The test message of the mail settings page (sendEmail, as its resource calls it for the logged-in admin) goes out
 * through the SMTP server of the posted settings, here a local GreenMail server, and the page learns it succeeded.
 */
class SettingsTestMessageTest {
    companion object {
        @ClassRule @JvmField
        val app = TrackerWebApp()
    }
    @Test
    fun testMailArrivesAtTheSettingsSmtpServer() {
        val smtp = GreenMail(ServerSetup(0, "localhost", "smtp").dynamicPort())
        smtp.start()
        val resumed = LinkedBlockingQueue<Any>()
        val response = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AsyncResponse::class.java)) { _, method, args ->
            if (method.name == "resume") resumed.add(args[0]) else null
        } as AsyncResponse
        val store = DnqUtils.getTransientStore()
        try {
            val testData = store.transactional {
                principalManager.setTemporaryServerPrincipal(XdUser.findUser("root")!!.entity)
                XdNotificationsConfig(notificationsConfig).apply {
                    enableSmtp = true
                    smtpHost = "localhost"
                    smtpPort = smtp.smtp.port
                    smtpFrom = "tracker@localhost"
                }
                EmailTestData().apply { testEmail = "admin@localhost" }
            }
            // as the resource is called: in the session the transactional filter opens for the request
            val request = ContainerRequest(URI("http://localhost/api/"), URI("http://localhost/api/admin/globalSettings/testEmail"),
                    "POST", null, MapPropertiesDelegate())
            val closeables = mutableListOf<Closeable>()
            TransactionalResourceFilter(object : CloseableService {
                override fun add(closeable: Closeable) = closeables.add(closeable)
                override fun close() = closeables.forEach { it.close() }
            }).filter(request)
            try {
                sendEmail(response, testData, request)
            } finally {
                closeables.forEach { it.close() }
                principalManager.unsetTemporaryServerPrincipal()
            }

            val answer = resumed.poll(30, TimeUnit.SECONDS) as Response
            assertTrue((answer.entity as EmailTestData).errorMessage, (answer.entity as EmailTestData).succeeded)
            assertTrue(smtp.waitForIncomingEmail(10_000, 1))
            val mail = smtp.receivedMessages.single()
            assertEquals("admin@localhost", (mail.allRecipients.single() as InternetAddress).address)
            assertEquals("tracker@localhost", (mail.from.single() as InternetAddress).address)
            assertTrue(GreenMailUtil.getBody(mail), GreenMailUtil.getBody(mail).contains("root"))
        } finally {
            smtp.stop()
        }
    }
}
