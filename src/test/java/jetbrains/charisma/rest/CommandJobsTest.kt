package jetbrains.charisma.rest

import jetbrains.charisma.TrackerWebApp
import jetbrains.charisma.onIssue
import jetbrains.charisma.stageIssue
import jetbrains.charisma.stageProject
import jetbrains.charisma.persistent.IssueImpl
import jetbrains.ring.license.checker.LicenseLimitException
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test

/** Commands on issues staged in the store (no licence): suggest and underline, apply, and the refused comment. */
class CommandJobsTest {
    companion object {
        @ClassRule @JvmField val app = TrackerWebApp()

        /** The command API's issue ids: the local id in the API's base 64 (0-9, A-Z, a-z). */
        fun commandId(local: Long): String {
            val digits = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
            return if (local < 64) digits[local.toInt()].toString() else commandId(local / 64) + digits[(local % 64).toInt()]
        }
    }

    private fun execute(id: String, command: String, comment: String? = null) =
            app.post("/rest/issue/$id/execute?command=" + command.replace(" ", "+") + (comment?.let { "&comment=$it" } ?: ""))

    @Test
    fun suggestAndUnderline() {
        app.stageProject("SG")
        val id = app.stageIssue("SG", "Suggest")
        val ids = commandId(app.onIssue(id) { it.id.localId })
        app.login()
        val suggest = app.get("/rest/command/suggest?issueIds=$ids&command=ta&caret=2")
        assertEquals(suggest.toString(), 200, suggest.status)
        assertTrue(suggest.body, suggest.body.contains("\"tag\""))
        val wrong = app.get("/rest/command/underline?issueIds=$ids&command=Nonsense")
        assertEquals(wrong.toString(), 200, wrong.status)
        assertTrue(wrong.body, wrong.body.contains("{\"start\":0,\"end\":8"))
    }

    @Test
    fun applyFieldsTagLinkAndStar() {
        app.stageProject("CM")
        val id = app.stageIssue("CM", "Commands")
        val other = app.stageIssue("CM", "Other")
        app.login()
        for (command in listOf("State Open", "Priority Critical", "Type Feature", "tag Regression", "relates to $other", "star root")) {
            val applied = execute(id, command)
            assertEquals("$command: $applied", 200, applied.status)
        }
        val issue = app.get("/rest/issue/$id").body
        assertTrue(issue, issue.contains("name=\"State\"><value>Open</value>"))
        assertTrue(issue, issue.contains("name=\"Priority\"><value>Critical</value>"))
        assertTrue(issue, issue.contains("name=\"Type\"><value>Feature</value>"))
        assertTrue(issue, issue.contains("Regression"))
        val links = app.get("/rest/issue/$id/link").body
        assertTrue(links, links.contains(other))
        val watchers = app.get("/rest/issue/$id/watcher").body
        assertTrue(watchers, watchers.contains("login=\"root\""))
    }

    @Test
    fun voteAndUnvote() {
        app.stageProject("VT")
        val id = app.stageIssue("VT", "Votable", reporter = "guest")
        app.login()
        val voted = execute(id, "vote")
        assertEquals(voted.toString(), 200, voted.status)
        val issue = app.get("/rest/issue/$id").body
        assertTrue(issue, issue.contains("name=\"votes\"><value>1</value>"))
        assertTrue(issue, issue.contains("name=\"voterName\"><value fullName=\"root\">root</value>"))
        assertEquals(200, execute(id, "unvote").status)
        assertTrue(app.get("/rest/issue/$id").body.contains("name=\"votes\"><value>0</value>"))
    }

    @Test
    fun commentIsRefusedByTheLicence() {
        app.stageProject("CC")
        val id = app.stageIssue("CC", "Comment")
        app.login()
        val refused = execute(id, "tag Later", "Hello")
        assertEquals(refused.toString(), 500, refused.status)
        // the command's changes are not kept, and the model refuses the comment with the licence's message
        assertEquals(false to 0, app.onIssue(id) { issue ->
            issue.getLinks("tags").any { it.getProperty("name") == "Later" } to issue.getLinks("comments").size().toInt()
        })
        val message = assertThrows(LicenseLimitException::class.java) {
            app.onIssue(id) { (DnqUtils.getPersistentClassInstance(it, "Issue") as IssueImpl).addComment("Hello", null, it) }
        }.message
        assertEquals("Not enough disk space according to your license", message)
        // and the client is told so
        assertTrue(refused.body, refused.body.contains("<error>$message</error>"))
    }
}
