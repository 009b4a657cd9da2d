package jetbrains.youtrack.upsource

import com.jetbrains.teamsys.dnq.association.AssociationSemantics
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import com.sun.net.httpserver.HttpServer
import jetbrains.charisma.TrackerWebApp
import jetbrains.charisma.main.domainName
import jetbrains.charisma.persistent.IssueImpl
import jetbrains.charisma.scheduling.quartzScheduler
import jetbrains.charisma.stageIssue
import jetbrains.charisma.stageProject
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.query.LinkEqual
import jetbrains.jetpass.client.oauth2.OAuth2Client
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.springframework.configuration.runtime.IServiceLocator
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.youtrack.api.ring.HubAuthenticationClient
import jetbrains.youtrack.core.persistent.ProjectImpl
import jetbrains.youtrack.upsource.changes.UpsourceChangesProcessorImpl
import jetbrains.youtrack.upsource.changes.UpsourceServerImpl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.ClassRule
import org.junit.Test
import org.quartz.JobExecutionContext
import org.quartz.JobExecutionException
import org.quartz.JobKey
import org.quartz.impl.matchers.KeyMatcher
import org.quartz.listeners.JobListenerSupport
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.ws.rs.client.ClientBuilder

/**
 * The code-review watcher of the started tracker (UpsourceWatchNewChangesScheduling, run once by its Quartz job)
 * reads the new revisions of a processor's project from the code-review server of its stored URL (a local
 * replacement of the RPC calls UpsourceRest makes) and stores the change for the issue its message names.
 *
 * The tracker signs each call with its own token from the user service (bean "hubAuthenticationClient"), and the
 * tree does not hold how the tracker is registered there (HubAuthenticationClientStandIn): for this test the
 * bean is the project's client credentials flow for a service the test registers in the embedded user service.
 */
class UpsourceWatchNewChangesTest {
    companion object {
        @ClassRule @JvmField
        val app = TrackerWebApp()
    }
    private val reviewServer = HttpServer.create(InetSocketAddress("localhost", 0), 0)
    private val requests = mutableListOf<String>()
    private val authorizations = mutableSetOf<String>()
    private lateinit var signIn: Any

    @Before
    fun startReviewServer() {
        reviewServer.createContext("/") { exchange ->
            val path = exchange.requestURI.rawPath
            val params = URLDecoder.decode(exchange.requestURI.rawQuery?.removePrefix("params=") ?: "", "UTF-8")
            val authorization = exchange.requestHeaders.getFirst("Authorization")
            synchronized(requests) { requests += "$path $params"; authorization?.let { authorizations += it } }
            val json = when {
                authorization == null -> null
                path == "/~version" -> """{"server":"1.0"}"""
                path == "/~rpc/getRevisionsListUpdate" && "\"projectId\":\"review-ups\"" in params && "\"hash\":\"\"" in params ->
                    """{"result":{"hash":"h1","revision":[{"revisionId":"review-ups-abc123","revisionDate":1766059140000,""" +
                            """"revisionCommitMessage":"UPS-1 fixed in ${'$'}{revision}","authorId":"hub-user-1"}]}}"""
                path == "/~rpc/getRevisionsListUpdate" -> """{"result":{"hash":"h1","revision":[]}}"""
                else -> """{"error":{"code":404,"message":"no $path"}}"""
            }
            val body = (json ?: "").toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(if (json == null) 401 else 200, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        reviewServer.start()
        signIn = ServiceLocator.getBean("hubAuthenticationClient")
    }

    @After
    fun stop() {
        locator().setTestBean("hubAuthenticationClient", signIn)
        reviewServer.stop(0)
    }

    @Test
    fun newRevisionIsReadAndItsChangeStoredForTheIssue() {
        val serviceId = legacyTransactional {
            XdService.new("Tracker", app.url).apply { setSecret("tracker-s3cret"); trusted = true }.uuid
        }
        val flow = OAuth2Client.builder(ClientBuilder.newClient()).baseUrl(URI(app.url)).build()
                .clientFlow().clientId(serviceId).clientSecret("tracker-s3cret").build()
        locator().setTestBean("hubAuthenticationClient", object : HubAuthenticationClient {
            override fun loginAsHubService() = flow.getToken()
        })

        app.stageProject("UPS")
        val issueId = app.stageIssue("UPS", "Fix the review")
        val processorId: EntityId = app.inStore {
            val server = UpsourceServerImpl.constructor("http://localhost:${reviewServer.address.port}", "code-review")
            val processor = UpsourceChangesProcessorImpl.constructor(ProjectImpl.findProject("UPS"), "review-ups")
            DirectedAssociationSemantics.setToOne(processor, "server", server)
            PrimitiveAssociationSemantics.set(processor, "upsourceProjectName", "Review", String::class.java)
            processor.id
        }

        val key = JobKey("UpsourceWatchNewChangesScheduling", domainName)
        val done = CountDownLatch(1)
        var failure: JobExecutionException? = null
        quartzScheduler.listenerManager.addJobListener(object : JobListenerSupport() {
            override fun getName() = "test-review"
            override fun jobWasExecuted(context: JobExecutionContext, jobException: JobExecutionException?) {
                failure = jobException
                done.countDown()
            }
        }, KeyMatcher.keyEquals(key))
        quartzScheduler.triggerJob(key)
        assertTrue("the code-review watcher ran", done.await(60, TimeUnit.SECONDS))
        quartzScheduler.listenerManager.removeJobListener("test-review")
        failure?.let { throw it }

        assertTrue(requests.toString(), requests.any { it.startsWith("/~rpc/getRevisionsListUpdate") && "\"messageSubstring\":[\"UPS-\"]" in it })
        assertEquals(setOf("Bearer " + flow.rawToken), authorizations)
        app.inStore {
            val issue = IssueImpl.fromId(issueId) as Entity
            val changes = QueryOperations.query(null, "VcsChange", LinkEqual("issue", issue)).toList()
            assertEquals(1, changes.size)
            assertEquals("review-ups-abc123", changes[0].getProperty("version"))
            assertEquals("UPS-1 fixed in abc123", changes[0].getProperty("text"))
            assertEquals(listOf(processorId), AssociationSemantics.getToMany(changes[0], "processors").map { it.id })
            assertEquals(null, AssociationSemantics.getToOne(changes[0], "user"))
        }
    }

    /** The tracker's service locator: its test beans stand in for the context's beans of that name. */
    private fun locator(): IServiceLocator =
            ServiceLocator::class.java.getDeclaredField("locator").apply { isAccessible = true }.get(null) as IServiceLocator
}
