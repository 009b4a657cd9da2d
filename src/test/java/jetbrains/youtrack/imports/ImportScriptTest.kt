package jetbrains.youtrack.imports

import com.jetbrains.teamsys.dnq.association.AssociationSemantics
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import jetbrains.charisma.TrackerWebApp
import jetbrains.charisma.event.TrackerLocator
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.PropertyEqual
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.imports.persistence.XdImport
import jetbrains.youtrack.imports.persistent.ImportImpl
import jetbrains.youtrack.imports.persistent.ImportParametersImpl
import jetbrains.youtrack.imports.persistent.ImportStateImpl
import jetbrains.youtrack.imports.persistent.ImportStatusImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.ClassRule
import org.junit.Test

/**
 * An import as the tracker runs it: its stored script, started in the background as the import
 * user, creates its users and makes a project they lead through the import API and ends the import as finished;
 * a script can name only the classes the import class shutter allows.
 */
class ImportScriptTest {
    companion object {
        @ClassRule
        @JvmField
        val app = TrackerWebApp()

        fun entity(e: Entity): Entity = DnqUtils.getCurrentTransientSession().getEntity(e.id)

        /**
         * A stored script and an import of it, written as plain entities.
         */
        fun stageImport(name: String, source: String): Entity {
            val session = DnqUtils.getCurrentTransientSession()
            val script = session.newEntity("Script")
            PrimitiveAssociationSemantics.set(script, "packageName", "test/imports", String::class.java)
            PrimitiveAssociationSemantics.set(script, "name", name, String::class.java)
            PrimitiveAssociationSemantics.setBlobWithFixedNewlines(script, "script", source)
            val import = session.newEntity("Import")
            DirectedAssociationSemantics.setToOne(import, "script", script)
            DirectedAssociationSemantics.setToOne(import, "params", ImportParametersImpl.constructor())
            DirectedAssociationSemantics.setToOne(import, "status", ImportStatusImpl.constructor())
            return import
        }

        /**
         * How the import ended, once it did.
         */
        fun awaitEnd(import: Entity): String {
            val deadline = System.currentTimeMillis() + 30000
            while (System.currentTimeMillis() < deadline) {
                state(import)?.let { return it }
                Thread.sleep(100)
            }
            throw AssertionError("The import did not end")
        }

        private fun state(import: Entity): String? = app.inStore(asUser = null) {
            val imports = DnqUtils.getPersistentClassInstance(null, "Import") as ImportImpl
            val e = entity(import)
            if (imports.isInState(ImportStateImpl.FINISHED.get(), e)) "FINISHED" else if (imports.isInState(ImportStateImpl.FAILED.get(), e)) "FAILED" else null
        }
    }

    @Before
    fun trackerBeans() = TrackerLocator.restore()

    @Test
    fun aScriptRunMakesItsUsersAndProjectAndFinishes() {
        val import = app.inStore {
            stageImport("project", """
                var api = Packages.jetbrains.youtrack.imports.api.EntitiesImporterKt;
                var lead = api.findOrCreate(Packages.jetbrains.youtrack.persistent.XdUser.Companion, "jlead", "jlead@example.com", "Jane Lead", false, null);
                api.findOrCreate(Packages.jetbrains.youtrack.persistent.XdUser.Companion, "bo", null, "", false, null);
                api.findOrCreate(Packages.jetbrains.youtrack.persistent.XdProject.Companion, "10000", "Imported", "IMP", params.get("description"), lead);
                Packages.jetbrains.youtrack.imports.sandbox.Transaction.flush();
                status.setOutput("stage", "done");
            """.trimIndent()).also {
                PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne(it, "params"), "description", "From the script", String::class.java)
            }
        }
        app.inStore { XdImport.wrap(entity(import)).start() }
        assertEquals("FINISHED", awaitEnd(import))
        app.inStore(asUser = null) {
            assertEquals("done", AssociationSemantics.getToOne(entity(import), "status")!!.getProperty("stage"))
            val project = QueryOperations.getFirst(QueryOperations.query(null, "Project", PropertyEqual("shortName", "IMP")))!!
            assertEquals("Imported", project.getProperty("name"))
            assertEquals("From the script", project.getProperty("description"))
            assertEquals("10000", project.getProperty("jiraId"))
            val lead = AssociationSemantics.getToOne(project, "leader")!!
            assertEquals(listOf("jlead", "Jane Lead", "jlead@example.com"), listOf("login", "fullName", "email").map { lead.getProperty(it) })
            assertNotNull(AssociationSemantics.getToOne(lead, "profile"))
            // a login shorter than 3 characters gets a hash suffix; the display name falls back to the login given
            val bo = QueryOperations.getFirst(QueryOperations.query(null, "User", PropertyEqual("fullName", "bo")))!!
            assertTrue(bo.getProperty("login").toString().startsWith("bo_"))
            assertNotNull(AssociationSemantics.getToOne(bo, "profile"))
        }
    }

    @Test
    fun aScriptMayNotNameOtherClasses() {
        val import = app.inStore { stageImport("forbidden", "new java.io.File(\"x\").exists();") }
        app.inStore { XdImport.wrap(entity(import)).start() }
        assertEquals("FAILED", awaitEnd(import))
    }
}
