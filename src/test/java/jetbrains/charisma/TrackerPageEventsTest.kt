package jetbrains.charisma

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics
import jetbrains.charisma.persistence.user.UserImpl
import jetbrains.youtrack.core.persistent.ProjectImpl
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import java.net.URLEncoder
import java.util.Base64

/**
 * REST calls with HTTP basic authentication act for their user (the security step with the principal manager);
 * the events of the pages' forms (webr's client script) reach their handlers; an open page follows changes to its issue.
 */
class TrackerPageEventsTest {
    companion object {
        @ClassRule @JvmField
        val app = TrackerWebApp()
    }

    @Test
    fun restCallWithBasicAuthenticationActsForItsUser() {
        val basic = "Basic " + Base64.getEncoder().encodeToString("root:root".toByteArray())
        val nobody = app.client().get("/rest/user/root")
        assertTrue(nobody.toString(), nobody.status != 200 && nobody.body.contains("not logged in"))
        val root = app.client().get("/rest/user/root", mapOf("Authorization" to basic))
        assertEquals(root.toString(), 200, root.status)
        assertTrue(root.body, root.body.contains("root"))
    }

    @Test
    fun theCommandDialogAppliesItsCommand() {
        app.stageProject("CD")
        val id = app.stageIssue("CD", "Dialog")
        app.login()
        val page = app.get("/issues/CD?q=").body
        val window = Regex("webr\\.init\\([^,]+, *\"([^\"]+)\"").find(page)!!.groupValues[1]
        val event = Regex("webr\\.event\\(&quot;([^&]+methodCall_apply)&quot;").find(page)!!.groupValues[1]
        fun apply(command: String) = app.post("/_event", "windowId=$window&event=" + URLEncoder.encode(event, "UTF-8") +
                "&__param__issues=$id&__param__command=" + URLEncoder.encode(command, "UTF-8") + "&__param__comment=")
        fun assignee() = Regex("name=\"Assignee\"><value[^>]*>(\\w+)</value>").find(app.get("/rest/issue/$id").body)?.groupValues?.get(1)
        // nobody is assignable in a new project: the dialog shows the command's error and changes nothing
        val refused = apply("Assignee root")
        assertTrue(refused.toString(), refused.status == 200 && refused.body.contains("webr.showMessage(\"error\""))
        assertEquals(null, assignee())
        val bundle = app.inStore { ProjectImpl.findProject("CD")!!.getLinks("fields").first { it.getLink("prototype")!!.getProperty("name") == "Assignee" }.getLink("bundle")!!.getProperty("name") as String }
        assertEquals(201, app.put("/rest/admin/customfield/userBundle/" + bundle.replace(" ", "%20") + "/individual/root").status)
        val applied = apply("Assignee root")
        assertTrue(applied.toString(), applied.status == 200 && !applied.body.contains("\"error\""))
        assertEquals("root", assignee())
    }

    @Test
    fun theIssuePageShowsTheTabItActivates() {
        app.stageProject("TB")
        val id = app.stageIssue("TB", "Tabs")
        app.login()
        val page = app.get("/issue/$id").body
        val window = Regex("webr\\.init\\([^,]+, *\"([^\"]+)\"").find(page)!!.groupValues[1]
        val tabs = Regex("cn=\"([^\"]*issueTabs)\"").find(page)!!.groupValues[1]
        // with no History tab the second tab is the links tab
        val links = app.post("/_event", "windowId=$window&event=" + URLEncoder.encode("$tabs:tabactivate", "UTF-8") + "&index=1")
        assertTrue(links.toString(), links.status == 200 && links.body.contains("webr.replace(\"issueLinks\""))
    }

    @Test
    fun theDraftsMenuShowsTheUsersTime() {
        app.stageProject("DM")
        val id = app.stageIssue("DM", "Drafted")
        // root's draft, last updated at noon UTC on 1 June 2020: already 2 June for a user at UTC+14
        val draftId = app.onIssue(id) {
            UndirectedAssociationSemantics.setManyToOne(UserImpl.findUser("root"), "draft", "draftOwner", it)
            PrimitiveAssociationSemantics.set(it, "updated", DateTime(2020, 6, 1, 12, 0, DateTimeZone.UTC).millis)
            it.toIdString()
        }
        fun setRootsTimeZone(zone: String?) = app.inStore { PrimitiveAssociationSemantics.set(UserImpl.findUser("root")!!.getLink("profile"), "timezoneId", zone, String::class.java) }
        setRootsTimeZone("Pacific/Kiritimati")
        try {
            app.login()
            val page = app.get("/newIssue?draftId=$draftId")
            assertTrue(page.toString(), page.body.contains("<span class=\"draft__list__updated\">2 Jun 2020</span>"))
        } finally {
            setRootsTimeZone(null)
        }
    }

    @Test
    fun anIssueChangesWhileItsPageIsOpen() {
        app.stageProject("OP")
        val id = app.stageIssue("OP", "Open page")
        app.login()
        // the single issue page and a list showing the issue render it again, their reused children keeping the
        // defaults they set on entering
        assertEquals(200, app.get("/issue/$id").status)
        assertEquals(200, app.get("/issues/OP?q=").status)
        val applied = app.post("/rest/issue/$id/execute?command=State+Fixed")
        assertEquals(applied.toString(), 200, applied.status)
        assertTrue(app.get("/rest/issue/$id").body.contains("name=\"State\"><value>Fixed</value>"))
        val deleted = app.delete("/rest/issue/$id")
        assertEquals(deleted.toString(), 200, deleted.status)
        assertEquals(true, app.onIssue(id) { PrimitiveAssociationSemantics.get(it, "deleted", Boolean::class.javaObjectType, false) })
    }
}
