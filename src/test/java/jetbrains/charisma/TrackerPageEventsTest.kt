package jetbrains.charisma

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import java.util.Base64

/**
 * REST calls with HTTP basic authentication act for their user (the security step with the principal manager).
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
}
