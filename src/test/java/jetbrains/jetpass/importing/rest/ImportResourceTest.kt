package jetbrains.jetpass.importing.rest

import com.fasterxml.jackson.databind.ObjectMapper
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.service.bean.JetPassServiceRule
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup
import kotlinx.dnq.query.asSequence
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test

/**
 * The bulk import of users and groups (/api/rest/import) in the started service: the admin
 * imports two users, then a new group of them together with the group of all users, whose
 * membership fields the import drops.
 */
class ImportResourceTest {
    @get:Rule
    val service = JetPassServiceRule()

    private val json = ObjectMapper()

    @Test
    fun importsUsersAndGroup() {
        service.restoreAdmin("Adm1n-s3cret")
        val container = service.context.getBean(JetPassDAOContainer::class.java)
        val rootId = service.context.getBean(HubPrincipalManager::class.java).runAsRoot { container.userGroupDAO.rootUserGroup.id }

        val users = import("users", """{"users": [
            {"type": "UserJSON", "name": "Ann Lee", "login": "ann"},
            {"type": "UserJSON", "name": "Bob Roe", "login": "bob"}]}""")
        assertEquals(2, users.size)
        users.forEach { assertNull(it["message"]) }
        val (annId, bobId) = users.map { it["id"] as String }

        val groups = import("groups", """{"groups": [
            {"type": "UserGroupJSON", "name": "Testers", "ownUsers": [{"type": "UserJSON", "id": "$annId"}, {"type": "UserJSON", "id": "$bobId"}]},
            {"type": "UserGroupJSON", "id": "$rootId", "description": "Everyone", "autoJoin": true}]}""")
        assertEquals(listOf(null, null), groups.map { it["message"] })
        assertEquals(rootId, groups[1]["id"])

        legacyTransactional {
            val stored = XdBaseUserGroup.all().asSequence().associateBy { it.uuid }
            val testers = stored.getValue(groups[0]["id"] as String)
            assertEquals("Testers", testers.name)
            assertEquals(setOf("ann", "bob"), testers.users.asSequence().map { container.jetPassUserDAO.wrapEntity(it).login }.toSet())
            assertEquals("Everyone", stored.getValue(rootId).description)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun import(what: String, body: String): List<Map<String, Any?>> {
        val (status, report) = service.request("POST", "import/$what", "admin", "Adm1n-s3cret", body)
        assertEquals(200, status)
        return json.readValue(report, Map::class.java)["items"] as List<Map<String, Any?>>
    }
}
