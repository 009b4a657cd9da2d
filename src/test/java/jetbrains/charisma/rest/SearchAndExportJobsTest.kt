package jetbrains.charisma.rest

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import jetbrains.charisma.TrackerWebApp
import jetbrains.charisma.onIssue
import jetbrains.charisma.stageComment
import jetbrains.charisma.stageIssue
import jetbrains.charisma.stageProject
import jetbrains.charisma.persistence.user.UserImpl
import jetbrains.charisma.smartui.persistent.Context
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.search.keyword.TextSearchFieldValue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import java.util.Base64

/** Search over issues staged in the store, the saved searches, the tags and links read back, the exports, and the comments and their feeds. */
class SearchAndExportJobsTest {
    companion object {
        @ClassRule @JvmField val app = TrackerWebApp()
    }

    @Test
    fun searchByValueTextAndProject() {
        app.stageProject("SR")
        val first = app.stageIssue("SR", "Printer jams", "paper stuck")
        val second = app.stageIssue("SR", "Scanner idle")
        app.login()
        val byText = app.get("/rest/issue?filter=paper").body
        assertTrue(byText, byText.contains("\"$first\"") && !byText.contains("\"$second\""))
        assertEquals(200, app.post("/rest/issue/$second/execute?command=Priority+Major").status)
        val byValue = app.get("/rest/issue?filter=in:+SR+Priority:+Major&max=10").body
        assertTrue(byValue, !byValue.contains("\"$first\"") && byValue.contains("\"$second\""))
        val unresolved = app.get("/rest/issue?filter=in:+SR+%23Unresolved&max=10").body
        assertTrue(unresolved, unresolved.contains("\"$first\"") && unresolved.contains("\"$second\""))
        val byProject = app.get("/rest/issue?filter=in:+SR&max=10").body
        assertTrue(byProject, byProject.contains("\"$first\"") && byProject.contains("\"$second\""))
        val none = app.get("/rest/issue?filter=in:+SR+paper+scanner").body
        assertTrue(none, !none.contains("\"$first\"") && !none.contains("\"$second\""))
    }

    @Test
    fun aPartialIssueNumberSuggestsTheNumbersStartingWithIt() {
        app.stageProject("PN")
        val ids = (1..12).map { app.stageIssue("PN", "Numbered $it") }
        app.login()
        val suggest = app.get("/rest/issue/intellisense?filter=issue+id:+1&optionsLimit=50").body
        for (id in listOf(ids[0], ids[9], ids[11])) {
            assertTrue(suggest, suggest.contains("<option>$id</option>"))
        }
        assertTrue(suggest, !suggest.contains("<option>${ids[1]}</option>"))
    }

    @Test
    fun textRestrictedToVcsChangesSkipsTheSummary() {
        app.stageProject("VC")
        val id = app.stageIssue("VC", "Printer jams")
        val vcsChanges = ServiceLocator.getBean("predefinedFieldVcsChanges") as IField
        assertEquals(false, app.onIssue(id) { TextSearchFieldValue("printer").matchesIssue(it, vcsChanges, Context(), UserImpl.findUser("root")!!) })
    }

    @Test
    fun sortByVotes() {
        app.stageProject("SO")
        val fewer = app.stageIssue("SO", "Fewer votes")
        val more = app.stageIssue("SO", "More votes")
        // votes are staged (the vote command adds one per voter, see CommandJobsTest)
        app.onIssue(more) { PrimitiveAssociationSemantics.set(it, "votes", 3, Int::class.javaObjectType) }
        app.login()
        // the most voted first (the stored order is the other way round)
        val sorted = app.get("/rest/issue?filter=in:+SO+sort+by:+votes&max=10").body
        assertTrue(sorted, sorted.indexOf("\"$more\"") in 0 until sorted.indexOf("\"$fewer\""))
    }

    @Test
    fun savedSearchesAndTagsReadBack() {
        app.stageProject("SV")
        val id = app.stageIssue("SV", "Tagged")
        app.login()
        assertEquals(200, app.post("/rest/issue/$id/execute?command=tag+Backlog").status)
        val filters = app.get("/rest/user/root/filter")
        assertEquals(filters.toString(), 200, filters.status)
        assertTrue(filters.body, filters.body.contains("Reported by me"))
        val tags = app.get("/rest/user/tag")
        assertEquals(tags.toString(), 200, tags.status)
        assertTrue(tags.body, tags.body.contains("Backlog"))
        val tagged = app.get("/rest/issue?filter=tag:+Backlog").body
        assertTrue(tagged, tagged.contains("\"$id\""))
    }

    @Test
    fun issueFoldersAndWatchRulesReadBack() {
        app.stageProject("WF")
        app.login()
        // a tag whose watch rule untags resolved issues
        val tag = app.put("/rest/user/tag/Watched?untagOnResolve=true")
        assertEquals(tag.toString(), 201, tag.status)
        val rule = app.get("/rest/user/tag/Watched").body
        assertTrue(rule, rule.contains("name=\"Watched\" untagOnResolve=\"true\""))
        // the user's folders: the project, the pinned tag and the saved searches
        val folders = app.get("/rest/issuesFolder")
        assertEquals(folders.toString(), 200, folders.status)
        for (folder in listOf("fqFolderId=\"WF\"", "name=\"Watched\"", "name=\"Reported by me\"")) {
            assertTrue(folders.body, folders.body.contains(folder))
        }
    }

    @Test
    fun exportIssuesAndLinks() {
        app.stageProject("EX")
        val id = app.stageIssue("EX", "Exported", "with text")
        val other = app.stageIssue("EX", "Linked")
        app.login()
        assertEquals(200, app.post("/rest/issue/$id/execute?command=relates+to+$other").status)
        val issues = app.get("/rest/export/EX/issues?max=10")
        assertEquals(issues.toString(), 200, issues.status)
        assertTrue(issues.body, issues.body.contains("Exported") && issues.body.contains("Linked"))
        val links = app.get("/rest/export/links?max=100")
        assertEquals(links.toString(), 200, links.status)
        assertTrue(links.body, links.body.contains(id) && links.body.contains(other))
    }

    @Test
    fun commentsReadAndTheirFeeds() {
        app.stageProject("FD")
        val id = app.stageIssue("FD", "Fed issue")
        app.stageComment(id, "First comment text")
        app.login()
        val comments = app.get("/rest/issue/$id/comment").body
        assertTrue(comments, comments.contains("text=\"First comment text\""))
        // a feed reader signs in with HTTP basic credentials
        val reader = app.client()
        val basic = mapOf("Authorization" to "Basic " + Base64.getEncoder().encodeToString("root:root".toByteArray()))
        for (feed in listOf("/_rss/IssueComments?issueId=$id", "/_rss/Comments")) {
            val rss = reader.get(feed, basic)
            assertEquals(rss.toString(), 200, rss.status)
            assertTrue(rss.body, rss.body.contains("<title>$id Fed issue</title>") && rss.body.contains("<description>First comment text</description>"))
        }
    }
}
