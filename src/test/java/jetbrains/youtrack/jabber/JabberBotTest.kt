package jetbrains.youtrack.jabber

import jetbrains.charisma.TrackerWebApp
import jetbrains.charisma.stageIssue
import jetbrains.charisma.stageProject
import jetbrains.youtrack.jabber.bot.JabberMessageListener
import jetbrains.youtrack.jabber.bot.XdJabberBotState
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.query.toList
import jetbrains.charisma.main.principalManager
import jetbrains.charisma.persistent.globalSettings.JabberSettingsResource
import jetbrains.charisma.persistent.globalSettings.JabberTestData
import jetbrains.mps.webr.rpc.rest.filter.runtime.TransactionalResourceFilter
import org.glassfish.jersey.internal.MapPropertiesDelegate
import org.glassfish.jersey.server.CloseableService
import org.glassfish.jersey.server.ContainerRequest
import org.jivesoftware.smack.chat.Chat
import java.io.Closeable
import java.lang.reflect.Proxy
import java.net.URI
import javax.ws.rs.container.AsyncResponse
import jetbrains.charisma.main.ConfigurationUtil
import jetbrains.charisma.persistent.notificationsConfig
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.transactional
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.persistent.XdNotificationsConfig
import jetbrains.youtrack.core.ssl.XdTrustStorage
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.toXd
import org.apache.vysper.mina.TCPEndpoint
import org.apache.vysper.storage.inmemory.MemoryStorageProviderRegistry
import org.apache.vysper.xmpp.addressing.EntityImpl
import org.apache.vysper.xmpp.authorization.AccountManagement
import org.apache.vysper.xmpp.server.XMPPServer
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.jivesoftware.smack.chat.ChatManager
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.ClassRule
import org.junit.Test
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.net.ServerSocket
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.util.Date
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/**
 * The Jabber bot of the started tracker connects to the XMPP server of the notification settings (an embedded Vysper
 * server on localhost, its certificate trusted through the tracker's trusted certificates) and answers a user's
 * `/stat` with the server statistics, a search with the issues found and a command with the issue it is for; the
 * settings' test message arrives there.
 */
class JabberBotTest {
    companion object {
        @ClassRule @JvmField
        val app = TrackerWebApp()
    }
    private val password = "secret"
    private val port = ServerSocket(0).use { it.localPort }
    private val certificate = selfSignedCertificate()
    private val xmpp = XMPPServer("localhost")
    private lateinit var user: XMPPTCPConnection

    @Before
    fun startXmppServer() {
        val storage = MemoryStorageProviderRegistry()
        val accounts = storage.retrieve(AccountManagement::class.java) as AccountManagement
        accounts.addUser(EntityImpl.parse("tracker@localhost"), password)
        accounts.addUser(EntityImpl.parse("admin@localhost"), password)
        xmpp.setStorageProviderRegistry(storage)
        xmpp.addEndpoint(TCPEndpoint().apply { setPort(port) })
        xmpp.setTLSCertificateInfo(ByteArrayInputStream(certificate.second), password)
        xmpp.start()
    }

    @After
    fun stop() {
        if (::user.isInitialized) user.disconnect()
        DnqUtils.getTransientStore().transactional { XdNotificationsConfig(notificationsConfig).enableJabber = false }
        DnqUtils.getTransientStore().transactional { ConfigurationUtil.initConfiguration() }
        xmpp.stop()
    }

    /** The bot connected from the notification settings; the user admin@localhost (root's account) chatting with it. */
    private fun chatWithTheBot(replies: LinkedBlockingQueue<Message>): Chat {
        val trustStorage = ServiceLocator.getBean("trustStorage") as TransientEntity
        DnqUtils.getTransientStore().transactional {
            val pem = "-----BEGIN CERTIFICATE-----\n" +
                    java.util.Base64.getMimeEncoder().encodeToString(certificate.first.encoded) + "\n-----END CERTIFICATE-----\n"
            trustStorage.toXd<XdTrustStorage>().addTrustedCert(pem, "xmpp-$port", null)
            XdNotificationsConfig(notificationsConfig).apply {
                enableJabber = true
                jabberServer = "localhost"
                jabberPort = port
                jabberServiceName = "localhost"
                jabberLogin = "tracker"
                jabberPassword = password
                enableJabberBot = true
            }
            XdUser.findUser("root")!!.jabberAccountName = "admin@localhost"
        }
        // as the settings page does once the notification settings are saved; the embedded server now and then misses
        // the stream restart after STARTTLS (the client then waits out its reply timeout), so a second try is allowed
        val bot = ServiceLocator.getBean("jabberService") as SmackJabberService
        for (attempt in 1..2) {
            DnqUtils.getTransientStore().transactional { ConfigurationUtil.initConfiguration() }
            if (bot.connection?.isAuthenticated == true) break
        }
        assertTrue("the bot is connected", bot.connection?.isAuthenticated == true)

        for (attempt in 1..2) {
            user = XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                    .setUsernameAndPassword("admin", password).setServiceName("localhost").setHost("localhost").setPort(port)
                    .setCustomSSLContext(trusting(certificate.first)).build())
            try {
                user.connect().login()
                break
            } catch (e: org.jivesoftware.smack.SmackException.NoResponseException) {
                user.disconnect()
                if (attempt == 2) throw e
            }
        }
        return ChatManager.getInstanceFor(user).createChat("tracker@localhost") { _, message -> replies.add(message) }
    }

    @Test
    fun botAnswersHelpAndStatWithTheServerStatistics() {
        val replies = LinkedBlockingQueue<Message>()
        val chat = chatWithTheBot(replies)
        chat.sendMessage("/?")
        val help = replies.poll(30, TimeUnit.SECONDS)
        assertNotNull("the bot answers", help)
        assertTrue(help.body, help.body.startsWith("/stat: the server statistics<br/>"))
        chat.sendMessage("/stat")

        val reply = replies.poll(30, TimeUnit.SECONDS)
        assertNotNull("the bot answers", reply)
        assertTrue(reply.body, reply.body.contains("<br/>Online users: 0<br/>"))
    }

    @Test
    fun botAnswersASearchWithTheIssuesFound() {
        val replies = LinkedBlockingQueue<Message>()
        // a search in the user's search context; the store holds no issue with that word
        chatWithTheBot(replies).sendMessage("/nosuchword")

        val reply = replies.poll(30, TimeUnit.SECONDS)
        assertNotNull("the bot answers", reply)
        assertTrue(reply.body, reply.body.startsWith("No issues found for your request nosuchword."))
        assertTrue(reply.body, reply.body.contains("To view help, type /help or /?."))
    }

    @Test
    fun botAnswersACommandWithoutANotifiedIssueWithHowToNameTheIssue() {
        val replies = LinkedBlockingQueue<Message>()
        val chat = chatWithTheBot(replies)
        app.inStore { XdJabberBotState.getState(XdUser.findUser("root")!!.entity).lastNotificationIssue = null }
        // a command (no leading /) while no notification has named the issue it is for
        chat.sendMessage("fixed")

        val reply = replies.poll(30, TimeUnit.SECONDS)
        assertNotNull("the bot answers", reply)
        assertEquals("Cannot determine the issue to apply the command to. You can type the issues at the beginning of the command:" +
                "<br/>XX-123 fixed<br/>To view help, type /help or /?.", reply.body)
    }

    @Test
    fun botAppliesACommandToTheLastNotifiedIssue() {
        app.stageProject("JAB")
        val id = app.stageIssue("JAB", "Notified")
        val replies = LinkedBlockingQueue<Message>()
        val chat = chatWithTheBot(replies)
        // the bot's notification on the issue, as the Jabber sender reports it
        app.inStore {
            val listener = ServiceLocator.getBean("jabberListener") as JabberMessageListener
            listener.onMessageSent(XdUser.findUser("root")!!.entity, XdIssue.all().toList().first { it.idReadable == id }.entity)
        }
        chat.sendMessage("tag Regression")

        val reply = replies.poll(30, TimeUnit.SECONDS)
        assertNotNull("the bot answers", reply)
        assertTrue(reply.body, reply.body.startsWith("$id: "))
        app.inStore { assertEquals(listOf("Regression"), XdIssue.all().toList().first { it.idReadable == id }.tags.toList().map { it.name }) }
    }

    @Test
    fun testMessageOfTheJabberSettingsArrives() {
        val replies = LinkedBlockingQueue<Message>()
        chatWithTheBot(replies)
        val resumed = LinkedBlockingQueue<Any>()
        val response = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AsyncResponse::class.java)) { _, method, args ->
            if (method.name == "resume") resumed.add(args[0]) else null
        } as AsyncResponse
        // as the settings page posts it for the logged-in admin: in the session the transactional filter opens
        val request = ContainerRequest(URI("http://localhost/api/"), URI("http://localhost/api/admin/globalSettings/jabberSettings/testJabber"),
                "POST", null, MapPropertiesDelegate())
        DnqUtils.getTransientStore().transactional { principalManager.setTemporaryServerPrincipal(XdUser.findUser("root")!!.entity) }
        val closeables = mutableListOf<Closeable>()
        TransactionalResourceFilter(object : CloseableService {
            override fun add(closeable: Closeable) = closeables.add(closeable)
            override fun close() = closeables.forEach { it.close() }
        }).filter(request)
        try {
            val testData = JabberTestData().apply { testJabberAccount = "admin@localhost" }
            JabberSettingsResource(testData.settings).sendTestJabberMessage(response, testData, request)
        } finally {
            closeables.forEach { it.close() }
            principalManager.unsetTemporaryServerPrincipal()
        }

        val answer = resumed.poll(30, TimeUnit.SECONDS)
        assertTrue(answer.toString(), answer is javax.ws.rs.core.Response && answer.status == 200)
        val message = replies.poll(30, TimeUnit.SECONDS)
        assertNotNull("the test message arrives", message)
        assertTrue(message.body, message.body.startsWith("Hello, "))
        assertTrue(message.body, message.body.contains("the Jabber settings were tested"))
    }

    private fun trusting(cert: X509Certificate): SSLContext {
        val store = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null, null); setCertificateEntry("xmpp", cert) }
        return SSLContext.getInstance("TLS").apply {
            init(null, TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }.trustManagers, null)
        }
    }

    /** A certificate for localhost and a key store (JKS, password [password]) holding it with its key. */
    private fun selfSignedCertificate(): Pair<X509Certificate, ByteArray> {
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val name = X500Name("CN=localhost")
        val now = System.currentTimeMillis()
        val holder = JcaX509v3CertificateBuilder(name, BigInteger.ONE, Date(now - 60_000), Date(now + 86_400_000), name, keys.public)
                .addExtension(Extension.subjectAlternativeName, false, GeneralNames(GeneralName(GeneralName.dNSName, "localhost")))
                .build(JcaContentSignerBuilder("SHA256withRSA").build(keys.private))
        val cert = JcaX509CertificateConverter().getCertificate(holder)
        val store = KeyStore.getInstance("JKS").apply { load(null, null); setKeyEntry("xmpp", keys.private, password.toCharArray(), arrayOf(cert)) }
        return cert to ByteArrayOutputStream().also { store.store(it, password.toCharArray()) }.toByteArray()
    }
}
