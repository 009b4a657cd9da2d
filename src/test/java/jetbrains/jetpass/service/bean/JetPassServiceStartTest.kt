package jetbrains.jetpass.service.bean

import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.oauth2.rest.security.OAuth
import jetbrains.jetpass.oauth2.rest.security.OAuthResourceFilter
import jetbrains.jetpass.service.api.DefaultUserGroup
import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import kotlinx.dnq.query.first
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import javax.ws.rs.GET
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.core.HttpHeaders
import javax.ws.rs.core.MediaType

/**
 * The service started as its web application would be ([JetPassServiceServer]) over a temporary
 * store: the admin the main application creates logs in with Basic credentials through the OAuth
 * filter, which checks them with the DAO container.
 */
class JetPassServiceStartTest {
    @get:Rule
    val service = JetPassServiceServer(WhoAmI::class.java)

    @Test
    fun adminLogsInThroughTheOAuthFilter() {
        val context = service.context
        val jetPass = context.getBean(JetPassMainAppImpl::class.java)
        jetPass.admin.password = "Adm1n-s3cret"
        jetPass.admin.restore = true
        jetPass.admin.init()
        val adminId = legacyTransactional { XdUser.all().first().uuid }

        fun get(path: String, login: String, password: String): Pair<Int, String?> {
            val connection = URL("${service.rest}/$path").openConnection() as HttpURLConnection
            connection.setRequestProperty(HttpHeaders.AUTHORIZATION, "Basic " + Base64.getEncoder().encodeToString("$login:$password".toByteArray()))
            val status = connection.responseCode
            return status to (if (status == 200) connection.inputStream.reader().readText() else null)
        }
        assertEquals(200 to "{\"id\":\"$adminId\"}", get("whoami", "admin", "Adm1n-s3cret"))
        assertEquals(401, get("whoami", "admin", "wrong").first)
        assertEquals(401, get("whoami", "nobody", "Adm1n-s3cret").first)
        assertEquals(200, get("oauth2/key", "admin", "Adm1n-s3cret").first)

        val container = context.getBean(JetPassDAOContainer::class.java)
        val found = context.getBean(HubPrincipalManager::class.java).runAsRoot { container.jetPassUserDAO.get(adminId) }
        assertEquals("admin", found?.login)
        assertEquals(DefaultUserGroup.REGISTERED_USERS, context.getBean(HubPrincipalManager::class.java).runAsRoot { container.jetPassUserGroupDAO.getFirstByName(DefaultUserGroup.REGISTERED_USERS)?.name })
    }

    @Path("/whoami")
    @OAuth
    class WhoAmI {
        @GET
        @Produces(MediaType.APPLICATION_JSON)
        fun get(): Map<String, String> = mapOf("id" to OAuthResourceFilter.securityContext!!.authorityHolder!!.id)
    }
}
