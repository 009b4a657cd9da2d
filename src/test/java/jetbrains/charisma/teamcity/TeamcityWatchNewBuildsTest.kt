package jetbrains.charisma.teamcity

import jetbrains.charisma.TrackerWebApp
import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics
import com.jetbrains.teamsys.dnq.association.AssociationSemantics
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import com.sun.net.httpserver.HttpServer
import jetbrains.charisma.main.domainName
import jetbrains.charisma.scheduling.quartzScheduler
import jetbrains.charisma.teamcity.persistence.TeamcityBuildConfMappingImpl
import jetbrains.charisma.teamcity.persistence.TeamcityServerImpl
import jetbrains.charisma.teamcity.tmpRest.BuildConfMappingMarshaller
import jetbrains.charisma.teamcity.tmpRest.TeamcityServerMarshaller
import jetbrains.exodus.database.transactional
import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.query.LinkEqual
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.persistent.ProjectImpl
import jetbrains.youtrack.persistent.XdUser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
import java.net.URLDecoder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The build watcher of the started tracker (TeamcityWatchNewBuildsScheduling, run once by its Quartz job) reads the
 * finished builds of a mapped build configuration and their changes from the build server of the settings (a local
 * replacement of the REST calls it makes) and stores the change for the issue its comment names.
 */
class TeamcityWatchNewBuildsTest {
    companion object {
        @ClassRule @JvmField
        val app = TrackerWebApp()
    }
    private val ciServer = HttpServer.create(InetSocketAddress("localhost", 0), 0)
    private val requests = mutableListOf<String>()

    @Before
    fun startCiServer() {
        ciServer.createContext("/guestAuth/app/rest/") { exchange ->
            val path = exchange.requestURI.rawPath.removePrefix("/guestAuth/app/rest/")
            val query = URLDecoder.decode(exchange.requestURI.rawQuery ?: "", "UTF-8")
            synchronized(requests) { requests += "$path?$query" }
            val json = when {
                path == "server" -> """{"version":"1.0"}"""
                path == "builds" && "sinceBuild:(id:11)" in query -> """{"build":[]}"""
                path == "builds" && "buildType:(id:bt1)" in query ->
                    """{"build":[{"id":11,"number":"11.2","status":"SUCCESS","defaultBranch":true,"startDate":"20261218T120000+0000"}]}"""
                path == "changes" && "build:(id:11)" in query ->
                    """{"change":[{"id":101,"version":"abc123","username":"dev","date":"20261218T115900+0000","comment":"TCI-1 fixed","files":{"count":2}}]}"""
                path == "users/username:dev" -> """{"username":"dev","email":"dev@localhost"}"""
                else -> null
            }
            val body = (json ?: "").toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(if (json == null) 404 else 200, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        ciServer.start()
    }

    @After
    fun stop() = ciServer.stop(0)

    @Test
    fun finishedBuildIsReadAndItsChangeStoredForTheIssue() {
        val store = DnqUtils.getTransientStore()
        lateinit var issueId: EntityId
        lateinit var mappingId: EntityId
        store.transactional { session ->
            val root = XdUser.findUser("root")!!.entity
            val project = ProjectImpl.constructor("CI project", "TCI", root)
            DirectedAssociationSemantics.setToOne(project, "leader", root)
            // the issue is staged as a stored entity: IssueImpl's constructor stands behind the licence's disk space check
            val issue = session.newEntity("Issue")
            AggregationAssociationSemantics.setManyToOne(project, "issues", "project", issue)
            PrimitiveAssociationSemantics.set(issue, "numberInProject", 1L, Long::class.java)
            PrimitiveAssociationSemantics.set(issue, "summary", "Fix the thing", String::class.java)
            PrimitiveAssociationSemantics.set(issue, "created", System.currentTimeMillis(), Long::class.java)
            PrimitiveAssociationSemantics.set(issue, "updated", System.currentTimeMillis(), Long::class.java)
            DirectedAssociationSemantics.setToOne(issue, "reporter", root)
            DirectedAssociationSemantics.setToOne(issue, "updatedBy", root)
            val server = TeamcityServerImpl.constructor("http://localhost:${ciServer.address.port}/")
            val mapping = TeamcityBuildConfMappingImpl.constructor(project, server)
            PrimitiveAssociationSemantics.set(mapping, "teamcityBuildTypeId", "bt1", String::class.java)
            PrimitiveAssociationSemantics.set(mapping, "teamcityBuildTypeName", "Build", String::class.java)
            issueId = issue.id
            mappingId = mapping.id
        }

        val key = JobKey("TeamcityWatchNewBuildsScheduling", domainName)
        val done = CountDownLatch(1)
        var failure: JobExecutionException? = null
        quartzScheduler.listenerManager.addJobListener(object : JobListenerSupport() {
            override fun getName() = "test-ci"
            override fun jobWasExecuted(context: JobExecutionContext, jobException: JobExecutionException?) {
                failure = jobException
                done.countDown()
            }
        }, KeyMatcher.keyEquals(key))
        quartzScheduler.triggerJob(key)
        assertTrue("the build watcher ran", done.await(60, TimeUnit.SECONDS))
        quartzScheduler.listenerManager.removeJobListener("test-ci")
        failure?.let { throw it }

        store.transactional { session ->
            val mapping = session.getEntity(mappingId)
            assertEquals(11L, mapping.getProperty("teamcityLastBuildId"))
            assertEquals("11.2", mapping.getProperty("teamcityLastBuildNumber"))
            assertEquals(101L, mapping.getProperty("teamcityLastChangeId"))
            val changes = QueryOperations.query(null, "VcsChange", LinkEqual("issue", session.getEntity(issueId))).toList()
            assertEquals(1, changes.size)
            assertEquals("abc123", changes[0].getProperty("version"))
        }
        assertTrue(requests.toString(), requests.any { it.startsWith("users/username:dev") })
    }

    @Test
    fun serverSettingsAreReadWithoutThePasswordAndSentBackKeepIt() {
        DnqUtils.getTransientStore().transactional { session ->
            val server = TeamcityServerImpl.constructor("http://localhost/")
            PrimitiveAssociationSemantics.set(server, "password", "s3cret", String::class.java)
            val params = TeamcityServerMarshaller().getAdditionalParams(server)
            assertFalse(params.toString(), params.containsValue("s3cret"))
            TeamcityServerMarshaller().setAdditionalParams(server, params)
            assertEquals("s3cret", server.getProperty("password"))
            session.abort()
        }
    }

    @Test
    fun mappingSettingsSentBackAsReadLeaveAnUnsetCommandAndQueryUnset() {
        DnqUtils.getTransientStore().transactional { session ->
            val mapping = TeamcityBuildConfMappingImpl.constructor(null, TeamcityServerImpl.constructor("http://localhost/"))
            BuildConfMappingMarshaller().setAdditionalParams(mapping, BuildConfMappingMarshaller().getAdditionalParams(mapping))
            val actions = AssociationSemantics.getToOne(mapping, "defaultBranchActions")!!
            assertNull(actions.getProperty("command"))
            assertNull(actions.getProperty("query"))
            session.abort()
        }
    }
}
