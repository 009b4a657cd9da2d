package jetbrains.charisma.rest

import com.jetbrains.teamsys.dnq.association.AssociationSemantics
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import jetbrains.charisma.persistence.user.UserImpl
import jetbrains.charisma.persistent.IssueImpl
import jetbrains.ring.license.checker.LicenseLimitException
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.youtrack.core.persistent.ProjectImpl
import jetbrains.charisma.TrackerWebApp
import jetbrains.charisma.onIssue
import jetbrains.charisma.stageIssue
import jetbrains.charisma.stageProject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test

/** The issue jobs of the old REST API over issues staged in the store (no licence). */
class IssueJobsTest {
    companion object {
        @ClassRule @JvmField val app = TrackerWebApp()
    }

    @Test
    fun readListAndCount() {
        app.stageProject("RD")
        val id = app.stageIssue("RD", "Crash on start", "Stack trace attached")
        app.stageIssue("RD", "Slow search")
        app.login()
        val issue = app.get("/rest/issue/$id")
        assertEquals(issue.toString(), 200, issue.status)
        assertTrue(issue.body, issue.body.contains("<issue id=\"$id\""))
        assertTrue(issue.body, issue.body.contains("Crash on start"))
        assertTrue(issue.body, issue.body.contains("Stack trace attached"))
        val list = app.get("/rest/issue/byproject/RD?filter=slow")
        assertEquals(list.toString(), 200, list.status)
        assertTrue(list.body, list.body.contains("Slow search") && !list.body.contains("Crash on start"))
        val count = app.get("/rest/issue/count?filter=in:+RD&sync=true&rough=false", mapOf("Accept" to "application/xml"))
        assertEquals(count.toString(), 200, count.status)
        assertTrue(count.body, count.body.contains(">2<"))
    }

    @Test
    fun updateAndDelete() {
        app.stageProject("UD")
        val id = app.stageIssue("UD", "Old summary")
        app.login()
        val update = app.post("/rest/issue/$id?summary=New+summary&description=New+text")
        assertEquals(update.toString(), 200, update.status)
        assertEquals("New summary" to "New text", app.onIssue(id) {
            PrimitiveAssociationSemantics.get(it, "summary", String::class.java, null) to PrimitiveAssociationSemantics.getBlobAsString(it, "description")
        })
        val delete = app.delete("/rest/issue/$id")
        assertEquals(delete.toString(), 200, delete.status)
        assertEquals(true, app.onIssue(id) { PrimitiveAssociationSemantics.get(it, "deleted", Boolean::class.javaObjectType, false) })
    }

    @Test
    fun updateASavedSearch() {
        app.login()
        assertEquals(201, app.put("/rest/user/search/Crashes?q=crash").status)
        val update = app.post("/rest/user/search/Crashes?q=crash+on+start")
        assertEquals(update.toString(), 200, update.status)
        val search = app.get("/rest/user/search/Crashes")
        assertTrue(search.body, search.body.contains(">crash on start</search>"))
    }

    @Test
    fun pagesRenderAStoredIssue() {
        app.stageProject("PG")
        val id = app.stageIssue("PG", "Paged issue")
        app.login()
        assertEquals(200, app.post("/rest/issue/$id/execute?command=tag+Paged").status)
        // the issue list with a query (all projects and one project), the tag page, the print pages and the issue's page
        for (page in listOf("/issues?q=Paged", "/issues/PG?q=Paged", "/tag/Paged", "/print?q=Paged", "/print?issue=$id", "/issue/$id")) {
            val rendered = app.get(page)
            assertEquals("$page: $rendered", 200, rendered.status)
            assertTrue(page, rendered.body.contains("Paged issue"))
        }
    }

    @Test
    fun createIsRefusedByTheLicence() {
        app.stageProject("CR")
        app.login()
        val create = app.put("/rest/issue?project=CR&summary=New")
        // the client is told the licence's message, the one the model refuses the issue with
        val refused = assertThrows(LicenseLimitException::class.java) {
            app.inStore { IssueImpl.constructor(UserImpl.findUser("root"), ProjectImpl.findProject("CR")) }
        }
        assertEquals("Not enough disk space according to your license", refused.message)
        assertEquals(create.toString(), 500, create.status)
        assertTrue(create.body, create.body.contains("<error>${refused.message}</error>"))
        // nothing of the refused issue is stored
        assertEquals(0, app.inStore { QueryOperations.getSize(AssociationSemantics.getToMany(ProjectImpl.findProject("CR"), "issues")) })
    }
}
