package jetbrains.youtrack.jira

import com.jetbrains.teamsys.dnq.association.AssociationSemantics
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import jetbrains.charisma.TrackerWebApp
import jetbrains.charisma.event.TrackerLocator
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.PropertyEqual
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.imports.persistent.ImportImpl
import jetbrains.youtrack.imports.persistent.ImportStateImpl
import jetbrains.youtrack.jira.oldImport.ConnectionStatus
import jetbrains.youtrack.jira.oldImport.JiraRestApi
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.ClassRule
import org.junit.Test

/**
 * The import from a Jira server as the tracker runs it (bean jiraRestApi): the connection test and
 * the import run the stored Jira scripts with the stored connection settings and the import's
 * parameters. The scripts that talk to the server are data the administrator stores (the import
 * scripts page) and none ships; the ones here report what they were given and connect nowhere (the
 * url is a reserved name).
 */
class JiraImportTest {
    companion object {
        @ClassRule
        @JvmField
        val app = TrackerWebApp()

        fun entity(e: Entity): Entity = DnqUtils.getCurrentTransientSession().getEntity(e.id)

        fun storeScript(name: String, source: String) {
            val script = DnqUtils.getCurrentTransientSession().newEntity("Script")
            PrimitiveAssociationSemantics.set(script, "packageName", "jetbrains/youtrack/imports/jira", String::class.java)
            PrimitiveAssociationSemantics.set(script, "name", name, String::class.java)
            PrimitiveAssociationSemantics.setBlobWithFixedNewlines(script, "script", source)
        }
    }

    @Before
    fun trackerBeans() = TrackerLocator.restore()

    private val api get() = ServiceLocator.getBean("jiraRestApi") as JiraRestApi

    @Test
    fun theConnectionTestAndTheImportRunTheStoredScripts() {
        // made on first use, in a session of their own: looked up before the test's sessions
        val settings = ServiceLocator.getBean("jiraIntegrationSettings") as Entity
        api.connectionStatus
        app.inStore {
            storeScript("testConnection", """
                status.setOutput("version5plus", true);
                status.setOutput("connectionMessage", params.get("login") + " at " + params.get("url"));
            """.trimIndent())
            storeScript("import", """
                var api = Packages.jetbrains.youtrack.imports.api.EntitiesImporterKt;
                var lead = api.findOrCreate(Packages.jetbrains.youtrack.persistent.XdUser.Companion, "root", null, null, false, null);
                api.findOrCreate(Packages.jetbrains.youtrack.persistent.XdProject.Companion, "10100", "From Jira", "JRA", null, lead);
                status.setOutput("stage", "projects, " + params.get("issuesBulkSize") + " issues a bulk");
            """.trimIndent())
            PrimitiveAssociationSemantics.set(entity(settings), "jiraUrl", "http://jira.invalid/", String::class.java)
            PrimitiveAssociationSemantics.set(entity(settings), "jiraLogin", "admin", String::class.java)
            PrimitiveAssociationSemantics.set(entity(settings), "jiraPassword", "secret", String::class.java)
        }

        app.inStore { api.testConnection() }
        assertEquals(ConnectionStatus.OK, await { api.connectionStatus.takeIf { it != ConnectionStatus.PENDING } })
        assertEquals("admin at http://jira.invalid/", api.connectionMessage)

        api.startImport()
        val imports = DnqUtils.getPersistentClassInstance(null, "Import") as ImportImpl
        await { app.inStore(asUser = null) { entity(api.jimp).takeIf { imports.isInState(ImportStateImpl.FINISHED.get(), it) || imports.isInState(ImportStateImpl.FAILED.get(), it) } } }
        app.inStore(asUser = null) {
            val jimp = entity(api.jimp)
            assertEquals(true, imports.isInState(ImportStateImpl.FINISHED.get(), jimp))
            assertEquals("projects, 50 issues a bulk", AssociationSemantics.getToOne(jimp, "status")!!.getProperty("stage"))
            assertEquals("From Jira", QueryOperations.getFirst(QueryOperations.query(null, "Project", PropertyEqual("shortName", "JRA")))!!.getProperty("name"))
        }
    }

    private fun <T : Any> await(probe: () -> T?): T {
        val deadline = System.currentTimeMillis() + 30000
        while (System.currentTimeMillis() < deadline) {
            probe()?.let { return it }
            Thread.sleep(100)
        }
        throw AssertionError("Not done in time")
    }
}
