package jetbrains.jetpass.service.bean

import com.fasterxml.jackson.databind.ObjectMapper
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetup
import jetbrains.jetpass.core.store.OneTimeStore
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.oauth2.server.AuthorizationCode
import jetbrains.jetpass.oauth2.server.UserSession
import jetbrains.jetpass.pojo.api.settings.SMTPSettingsImpl
import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.userManagement.persistence.dnq.XdEmailContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import java.util.Base64
import javax.mail.Multipart
import javax.mail.Part

/**
 * The OAuth 2.0 server and the login pages' REST of the service started as the web application
 * starts it ([JetPassServiceRule]), driven over HTTP as a browser and a client service would.
 */
class JetPassLoginTest {
    @get:Rule
    val service = JetPassServiceRule()

    private lateinit var adminId: String

    @Before
    fun admin() {
        val jetPass = service.context.getBean(JetPassMainAppImpl::class.java)
        jetPass.admin.password = PASSWORD
        jetPass.admin.restore = true
        jetPass.admin.init()
        adminId = legacyTransactional { XdUser.all().first().uuid }
    }

    /**
     * A browser without a session is sent to the login page, logs in there and gets a session
     * cookie; the code the consent gives (the licence check of the authorize step refuses unlicensed
     * services, so it is staged in the code store) is exchanged for a token that reads the user info.
     */
    @Test
    fun authorizationCodeFlow() {
        val clientId = client()
        val rootId = legacyTransactional { XdRoots.rootService.uuid }
        val authParams = "response_type=code&client_id=$clientId&redirect_uri=${enc(REDIRECT)}&scope=$rootId"

        val authorize = call("GET", "oauth2/auth?$authParams")
        assertEquals(303, authorize.status)
        assertTrue(authorize.location!!, authorize.location!!.contains("/auth/login?") && authorize.location!!.contains("client_id=$clientId"))

        val login = call("POST", "oauth2/interactive/login?$authParams", form("username" to "admin", "password" to PASSWORD))
        assertEquals(303, login.status)
        assertTrue(login.location!!, login.location!!.contains("/api/rest/oauth2/auth?"))
        assertTrue(login.cookies.isNotEmpty())
        // Back at the authorize step with the session: the service is not licensed, so it asks for a login again.
        assertTrue(call("GET", "oauth2/auth?$authParams", cookies = login.cookies).location!!.contains("/auth/login?"))

        @Suppress("UNCHECKED_CAST")
        val codes = service.context.getBean("authorizationCodeStore") as OneTimeStore<AuthorizationCode>
        val code = legacyTransactional {
            codes.put(AuthorizationCode(XdService.resolve(clientId)!!, UserSession(XdUser.resolve(adminId)!!), listOf(XdRoots.rootService), REDIRECT, true))
        }
        val token = call("POST", "oauth2/token", form("grant_type" to "authorization_code", "code" to code, "redirect_uri" to REDIRECT), basic(clientId))
        assertEquals(token.body, 200, token.status)
        val accessToken = json(token.body)["access_token"].asText()
        assertEquals(400, call("POST", "oauth2/token", form("grant_type" to "authorization_code", "code" to code, "redirect_uri" to REDIRECT), basic(clientId)).status)

        val userInfo = call("GET", "oauth2/userinfo", authorization = "Bearer $accessToken")
        assertEquals(userInfo.body, 200, userInfo.status)
        assertEquals(adminId, json(userInfo.body)["sub"].asText())
        assertEquals("admin", json(userInfo.body)["preferred_username"].asText())

        // The code was for offline access: its refresh token gives new access tokens.
        val refreshed = call("POST", "oauth2/token", form("grant_type" to "refresh_token", "refresh_token" to json(token.body)["refresh_token"].asText()), basic(clientId))
        assertEquals(refreshed.body, 200, refreshed.status)
        val info = call("GET", "oauth2/token/info", authorization = "Bearer " + json(refreshed.body)["access_token"].asText())
        assertEquals(info.body, 200, info.status)
        assertTrue(info.body, info.body.contains(adminId))
    }

    /** A service gets a token of its own with its id and secret, and none with a wrong secret. */
    @Test
    fun clientCredentialsGrant() {
        val clientId = client()
        val token = call("POST", "oauth2/token", form("grant_type" to "client_credentials"), basic(clientId))
        assertEquals(token.body, 200, token.status)
        assertNotNull(json(token.body)["access_token"])
        val refused = call("POST", "oauth2/token", form("grant_type" to "client_credentials"), "Basic " + Base64.getEncoder().encodeToString("$clientId:wrong".toByteArray()))
        assertTrue(refused.body, refused.status >= 400 && !refused.body.contains("access_token"))
    }

    /** The approval page knows only the consents the authorize step stored: an unknown key gets no data and no code. */
    @Test
    fun approvalWithAnUnknownKeyIsRefused() {
        assertEquals(404, call("GET", "oauth2/interactive/approval/data?csrf=unknown").status)
        val approve = call("POST", "oauth2/interactive/approval", form("csrf" to "unknown", "permit" to "true"))
        assertEquals(303, approve.status)
        assertTrue(approve.location!!, !approve.location!!.contains("code="))
    }

    @Test
    fun guestLogin() {
        val guest = call("GET", "oauth2/interactive/login/guest?client_id=${legacyTransactional { XdRoots.rootService.uuid }}")
        assertEquals(303, guest.status)
        assertTrue(guest.location!!, guest.location!!.contains("/api/rest/oauth2/auth?") && guest.location!!.contains("request_credentials=SKIP"))
        assertTrue(guest.cookies.isNotEmpty())
    }

    @Test
    fun wrongPasswordIsRefused() {
        val login = call("POST", "oauth2/interactive/login", form("username" to "admin", "password" to "wrong"))
        assertEquals(303, login.status)
        assertTrue(login.location!!, login.location!!.contains("/auth/login?") && login.location!!.contains("message="))
        assertTrue(login.cookies.isEmpty())
    }

    /** Self-registration stops at the licence check of the user count: no licence ships, so no user is made. */
    @Test
    fun registrationMeetsTheLicenceCheck() {
        val register = call("POST", "oauth2/interactive/register",
                form("name" to "New User", "login" to "newcomer", "email" to "new@example.com", "password" to "Corr3ct-Horse-Battery"))
        assertEquals(303, register.status)
        assertTrue(register.location!!, register.location!!.contains("/auth/register?") && register.location!!.contains("message="))
        assertNull(legacyTransactional { XdUser.all().asSequence().firstOrNull { it.login == "newcomer" }?.uuid })
    }

    /** The restore code goes by mail to the local SMTP server; the link's code sets a new password. */
    @Test
    fun restorePasswordByMail() {
        withMailServer { smtp ->
            assertEquals(204, call("POST", "oauth2/interactive/restore", "admin@example.com" to "text/plain").status)
            assertTrue(smtp.waitForIncomingEmail(5000, 1))
            val mail = smtp.receivedMessages.single()
            assertEquals("admin@example.com", mail.allRecipients.single().toString().substringAfter('<').removeSuffix(">"))
            val code = Regex("/auth/restore/([0-9a-f]+)").find(text(mail))!!.groupValues[1]

            val newPassword = "N3w-Passw0rd-for-admin"
            val restore = call("POST", "oauth2/interactive/restore/password", form("password" to newPassword, "code" to code))
            assertEquals(303, restore.status)
            assertTrue(restore.cookies.isNotEmpty())
            assertEquals("admin", service.context.getBean(JetPassDAOContainer::class.java).authModuleDAO.loginUser("admin", newPassword, false).login)
            assertTrue(legacyTransactional { XdUser.resolve(adminId)!!.profile.email!!.verified })
        }
    }

    /** A logged-in user asks for the verification mail of the profile's address; its link carries the stored code. */
    @Test
    fun verifyEmailByMail() {
        withMailServer { smtp ->
            val session = call("POST", "oauth2/interactive/login", form("username" to "admin", "password" to PASSWORD)).cookies
            val verify = call("POST", "oauth2/interactive/verifyEmail", form("email" to "admin@example.com"), cookies = session)
            assertEquals(303, verify.status)
            assertTrue(verify.location!!, verify.location!!.contains("/auth/verification"))
            assertTrue(smtp.waitForIncomingEmail(5000, 1))
            val code = legacyTransactional {
                val profile = XdUser.resolve(adminId)!!.profile
                assertTrue(profile.isEmailVerificationMessageSent)
                profile.email!!.verificationCode!!
            }
            assertTrue(text(smtp.receivedMessages.single()).contains("/auth/verification/$code"))
        }
    }

    /**
     * Runs the block with a local SMTP server that the mail settings point at, and the admin's
     * profile address admin@example.com (not verified).
     */
    private fun withMailServer(block: (GreenMail) -> Unit) {
        val smtp = GreenMail(ServerSetup(0, "localhost", ServerSetup.PROTOCOL_SMTP).dynamicPort())
        smtp.start()
        try {
            val container = service.context.getBean(JetPassDAOContainer::class.java)
            service.context.getBean(HubPrincipalManager::class.java).runAsRoot {
                container.settingsDAO.update(container.settingsDAO.smtpSettings.id, SMTPSettingsImpl().apply {
                    setEnabled(true)
                    setHost("localhost")
                    setPort(smtp.smtp.port)
                    setProtocol("SMTP")
                    setFrom("hub@localhost")
                })
            }
            legacyTransactional { XdUser.resolve(adminId)!!.profile.email = XdEmailContact.new("admin@example.com", false, true) }
            block(smtp)
        } finally {
            smtp.stop()
        }
    }

    /** A trusted client service with the secret "client-s3cret" and the redirect URI [REDIRECT]. */
    private fun client(): String = legacyTransactional {
        XdService.new("Client", "http://client.test").apply {
            redirectURIs = listOf(REDIRECT)
            setSecret("client-s3cret")
            trusted = true
        }.uuid
    }

    private fun basic(clientId: String) = "Basic " + Base64.getEncoder().encodeToString("$clientId:client-s3cret".toByteArray())

    private class Reply(val status: Int, val location: String?, val cookies: List<String>, val body: String)

    private fun call(method: String, path: String, body: Pair<String, String>? = null, authorization: String? = null,
                     cookies: List<String> = emptyList()): Reply {
        val connection = URL("${service.rest}/$path").openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        connection.requestMethod = method
        authorization?.let { connection.setRequestProperty("Authorization", it) }
        if (cookies.isNotEmpty()) connection.setRequestProperty("Cookie", cookies.joinToString("; "))
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", body.second)
            connection.outputStream.use { it.write(body.first.toByteArray()) }
        }
        val status = connection.responseCode
        val text = (if (status < 400) connection.inputStream else connection.errorStream)?.reader()?.readText().orEmpty()
        val setCookies = connection.headerFields["Set-Cookie"].orEmpty().map { it.substringBefore(';') }.filter { !it.endsWith("=") }
        return Reply(status, connection.getHeaderField("Location"), setCookies, text)
    }

    private fun form(vararg fields: Pair<String, String>) =
            fields.joinToString("&") { "${it.first}=${enc(it.second)}" } to "application/x-www-form-urlencoded"

    private fun enc(text: String) = URLEncoder.encode(text, "UTF-8")

    private fun json(text: String) = ObjectMapper().readTree(text)

    private fun text(part: Part): String = when (val content = part.content) {
        is Multipart -> (0 until content.count).joinToString("\n") { text(content.getBodyPart(it)) }
        is String -> content
        else -> ""
    }

    companion object {
        private const val PASSWORD = "Adm1n-s3cret-pass"
        private const val REDIRECT = "http://client.test/back"
    }
}
