package jetbrains.charisma.rest

import jetbrains.charisma.TrackerWebApp
import jetbrains.charisma.onIssue
import jetbrains.charisma.stageIssue
import jetbrains.charisma.stageProject
import jetbrains.charisma.persistence.user.UserImpl
import jetbrains.charisma.persistent.IssueImpl
import jetbrains.charisma.smartui.keyword.CategorizedFieldService
import jetbrains.charisma.smartui.parser.search.Parser
import jetbrains.charisma.smartui.persistent.Context
import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.core.persistent.ProjectImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test

/** The values of the fields a new project holds, set through commands and read through the old REST API. */
class CustomFieldJobsTest {
    companion object {
        @ClassRule @JvmField val app = TrackerWebApp()
    }

    private fun bundleOf(project: String, field: String): String = app.inStore {
        ProjectImpl.findProject(project)!!.getLinks("fields").first { it.getLink("prototype")!!.getProperty("name") == field }
                .getLink("bundle")!!.getProperty("name") as String
    }

    @Test
    fun aNewProjectHoldsTheAutoAttachedFields() {
        app.stageProject("NP")
        app.login()
        val fields = app.get("/rest/admin/project/NP/customfield")
        assertEquals(fields.toString(), 200, fields.status)
        for (field in listOf("Priority", "Type", "State", "Assignee", "Subsystem", "Fix versions", "Affected versions", "Fixed in build")) {
            assertTrue("$field in $fields", fields.body.contains("name=\"$field\""))
        }
    }

    @Test
    fun eachDefaultFieldKindTakesAValue() {
        app.stageProject("CF")
        val id = app.stageIssue("CF", "Fields")
        app.login()
        // the admin makes root assignable and adds a version and a build (the new project's bundles hold none)
        assertEquals(201, app.put("/rest/admin/customfield/userBundle/" + bundleOf("CF", "Assignee").replace(" ", "%20") + "/individual/root").status)
        assertEquals(201, app.put("/rest/admin/customfield/versionBundle/" + bundleOf("CF", "Fix versions").replace(" ", "%20") + "/2.0").status)
        assertEquals(201, app.put("/rest/admin/customfield/buildBundle/" + bundleOf("CF", "Fixed in build").replace(" ", "%20") + "/101").status)
        val values = linkedMapOf("Priority" to "Major", "State" to "In Progress", "Assignee" to "root", "Fix versions" to "2.0", "Fixed in build" to "101")
        for ((field, value) in values) {
            val applied = app.post("/rest/issue/$id/execute?command=" + "$field $value".replace(" ", "+"))
            assertEquals("$field $value: $applied", 200, applied.status)
        }
        val issue = app.get("/rest/issue/$id").body
        for ((field, value) in values) {
            assertTrue("$field in $issue", Regex("name=\"$field\"><value[^>]*>$value</value>").containsMatchIn(issue))
        }
    }

    @Test
    fun simpleFieldKindsAttachedByTheAdminTakeValues() {
        app.stageProject("SF")
        val id = app.stageIssue("SF", "Simple fields")
        app.login()
        val kinds = linkedMapOf("Estimate" to "integer", "Due" to "date", "Ratio" to "float", "Token" to "string", "Notes" to "text")
        for ((name, type) in kinds) {
            assertEquals(name, 201, app.put("/rest/admin/customfield/field/$name?type=$type&isPrivate=false&visibleByDefault=false&autoAttached=false").status)
            assertEquals(name, 201, app.put("/rest/admin/project/SF/customfield/$name").status)
        }
        for (command in listOf("Estimate 5", "Due 2026-12-31", "Ratio 1.5", "Token abc")) {
            val applied = app.post("/rest/issue/$id/execute?command=" + command.replace(" ", "+"))
            assertEquals("$command: $applied", 200, applied.status)
        }
        assertEquals(200, app.post("/rest/issue/customField/$id/Notes?value=hello").status)
        val issue = app.get("/rest/issue/$id").body
        for ((field, value) in listOf("Estimate" to "5", "Due" to "1798718400000", "Ratio" to "1.5", "Token" to "abc", "Notes" to "hello")) {
            assertTrue("$field in $issue", issue.contains("name=\"$field\"><value>$value</value>"))
        }
    }

    @Test
    fun filterFieldsOfAValueType() {
        app.stageProject("FT")
        val users = app.inStore {
            (ServiceLocator.getBean("categorizedFieldService") as CategorizedFieldService)
                    .getAccessibleFilterFields(UserImpl.findUser("root"), listOf("User"), true).map { it.presentation }
        }
        assertTrue(users.toString(), "Assignee" in users && "Priority" !in users)
    }

    @Test
    fun aMultiGroupFieldMatchesOnlyTheIssuesHoldingTheGroup() {
        app.stageProject("MG")
        val grouped = app.stageIssue("MG", "Grouped")
        val other = app.stageIssue("MG", "Other")
        app.login()
        assertEquals(201, app.put("/rest/admin/customfield/field/Teams?type=group%5B*%5D&isPrivate=false&visibleByDefault=false&autoAttached=false").status)
        assertEquals(201, app.put("/rest/admin/project/MG/customfield/Teams").status)
        assertEquals(200, app.post("/rest/issue/$grouped/execute?command=Teams+Reporters").status)
        // each issue matched in memory, not by a store query
        val matches = app.inStore {
            val parsed = (ServiceLocator.getBean("parser") as Parser).parse(null, "Teams: Reporters", Context())
            listOf(grouped, other).map { id -> parsed.matchesIssue(IssueImpl.fromId(id) as Entity, Context(), UserImpl.findUser("root")!!) }
        }
        assertEquals(listOf(true, false), matches)
    }

    @Test
    fun aCommandNamingATextFieldIsParsed() {
        app.stageProject("TX")
        val id = app.stageIssue("TX", "Text field")
        val ids = CommandJobsTest.commandId(app.onIssue(id) { it.id.localId })
        app.login()
        assertEquals(201, app.put("/rest/admin/customfield/field/Remark?type=text&isPrivate=false&visibleByDefault=false&autoAttached=false").status)
        assertEquals(201, app.put("/rest/admin/project/TX/customfield/Remark").status)
        // a text field's values have no prefix tree (free text): parsing and suggesting pass over it
        val applied = app.post("/rest/issue/$id/execute?command=Remark+hello")
        assertEquals(applied.toString(), 400, applied.status)
        val suggest = app.get("/rest/command/suggest?issueIds=$ids&command=Remark+he&caret=9")
        assertEquals(suggest.toString(), 200, suggest.status)
    }
}
