package jetbrains.charisma.rest

import jetbrains.charisma.TrackerWebApp
import jetbrains.charisma.main.YouTrackLicenseFilter
import jetbrains.charisma.stageIssue
import jetbrains.charisma.stageProject
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.gaprest.GapApplication
import jetbrains.youtrack.gaprest.GapInit
import org.eclipse.jetty.server.handler.ContextHandler
import org.eclipse.jetty.servlet.ServletContextHandler
import org.eclipse.jetty.servlet.ServletHolder
import org.glassfish.jersey.server.ResourceConfig
import org.glassfish.jersey.servlet.ServletContainer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import webr.framework.controller.BaseApplication

/** The entity API over issues staged in the store (no licence): its licence filter refuses, its resources past the filter answer. */
class ApiIssueJobsTest {
    companion object {
        @ClassRule @JvmField val app = TrackerWebApp()

        /**
         * The entity API as the start serves it under /api (the gapApplication bean's resources and mappers,
         * the providers gapInit adds, the web application's filters), less the licence filter, served at this
         * path of the test's web application. (Jersey injects the shared resources anew for it.)
         */
        private val pastTheLicenceFilter: String by lazy {
            val gapInit = ServiceLocator.getBean<GapInit>("gapInit")
            val api = GapApplication(ServiceLocator.getBean("restResourcesContainer"), ServiceLocator.getBean("mappersContainer"), object : GapInit {
                override fun invoke(config: ResourceConfig) {
                    ResourceConfig().also { gapInit(it) }.classes.filter { it != YouTrackLicenseFilter::class.java }.forEach { config.register(it) }
                }
            })
            val context = ContextHandler.getContextHandler(BaseApplication.getServletContext()) as ServletContextHandler
            context.addServlet(ServletHolder(ServletContainer(api)), "/api/unlicensed/*")
            "/api/unlicensed"
        }
    }

    @Test
    fun readAnIssuePastTheLicenceFilter() {
        app.stageProject("AP")
        val id = app.stageIssue("AP", "Read through the API", "API text")
        app.login()
        val fields = "fields=id,idReadable,summary,description,reporter(login)"
        val refused = app.get("/api/issues/$id?$fields")
        assertEquals(refused.toString(), 403, refused.status)
        assertTrue(refused.body, refused.body.contains("\"error\":\"License error\""))
        val issue = app.get("$pastTheLicenceFilter/issues/$id?$fields")
        assertEquals(issue.toString(), 200, issue.status)
        for (field in listOf("\"idReadable\":\"$id\"", "\"summary\":\"Read through the API\"", "\"description\":\"API text\"")) {
            assertTrue(issue.body, issue.body.contains(field))
        }
    }

    @Test
    fun editAnIssuePastTheLicenceFilter() {
        app.stageProject("AE")
        val id = app.stageIssue("AE", "Edited through the API", "old text")
        app.login()
        // a description sent with the version the client last read is stored
        val version = Regex("\"version\":(\\d+)").find(app.get("$pastTheLicenceFilter/issues/$id?fields=version").body)!!.groupValues[1]
        val edited = app.post("$pastTheLicenceFilter/issues/$id?fields=id,description", "{\"description\":\"new text\",\"version\":$version}", "application/json")
        assertEquals(edited.toString(), 200, edited.status)
        assertTrue(edited.body, edited.body.contains("\"description\":\"new text\""))
    }
}
