package jetbrains.jetpass.saml

import jetbrains.jetpass.auth.module.saml.dnq.persistence.XdSamlAuthModule
import jetbrains.jetpass.core.store.OneTimeStore
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.oauth2.server.AuthorizationCode
import jetbrains.jetpass.oauth2.server.UserSession
import jetbrains.jetpass.rest.saml.generateX509Certificate
import jetbrains.jetpass.service.bean.JetPassServiceRule
import jetbrains.jetpass.saml.impl.xd.XdIdentityProviderMetadata
import jetbrains.jetpass.saml.impl.xd.XdServiceProviderMetadata
import jetbrains.jetpass.userManagement.persistence.dnq.XdKeyStore
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.xml.unmarshall
import kotlinx.dnq.query.asSequence
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.ClassRule
import org.junit.Test
import org.opensaml.saml2.core.LogoutResponse
import org.opensaml.saml2.core.Response
import org.opensaml.xml.XMLObject
import org.opensaml.xml.schema.XSString
import org.opensaml.xml.security.SecurityHelper
import org.opensaml.xml.signature.SignatureValidator
import java.io.ByteArrayOutputStream
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PublicKey
import java.util.Base64
import java.util.zip.Deflater
import java.util.zip.DeflaterOutputStream
import javax.security.auth.x500.X500Principal
import javax.xml.parsers.DocumentBuilderFactory

/**
 * The SAML 2.0 identity provider (/saml2) and the SAML service-provider module of the started user
 * service: a service provider registered in the store signs its users in through the service and
 * logs them out again.
 */
class SAMLIdentityProviderServiceTest {
    companion object {
        @get:ClassRule
        @JvmStatic
        val service = JetPassServiceRule()
        private lateinit var idpKey: PublicKey
        private const val SP = "https://sp.localhost"
        private const val ACS = "https://sp.localhost/acs"

        @BeforeClass
        @JvmStatic
        fun start() {
            service.restoreAdmin("Adm1n-s3cret")
            // The identity provider's key store and a service provider, staged in the store.
            val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
            idpKey = keys.public
            val store = KeyStore.getInstance("PKCS12").apply {
                load(null, null)
                setKeyEntry("idp", keys.private, "secret".toCharArray(), arrayOf(generateX509Certificate(X500Principal("CN=idp"), 1)))
            }
            val content = ByteArrayOutputStream().also { store.store(it, "secret".toCharArray()) }.toByteArray()
            service.asRoot {
                legacyTransactional {
                    XdIdentityProviderMetadata.instance.key = XdKeyStore.new {
                        name = "idp"; type = "PKCS12"; password = "secret"; this.content = content.inputStream()
                    }
                    XdUser.all().asSequence().first { it.login == "admin" }.profile.createOrUpdateEmail("admin@localhost", true)
                    XdServiceProviderMetadata.new {
                        samlEntityID = SP; assertionConsumerUrl = ACS; loginAttributeName = "login"; service = XdRoots.rootService
                    }
                }
            }
        }
    }

    @Test
    fun metadataNamesTheIdentityProviderAndItsEndpoints() {
        val connection = service.get("/api/rest/saml2/metadata")
        assertEquals(200, connection.responseCode)
        val xml = connection.inputStream.reader().readText()
        assertTrue(xml, xml.contains("entityID=\"acme.example/hub\""))
        assertTrue(xml, xml.contains("Location=\"${service.url}/api/rest/saml2\""))
        assertTrue(xml, xml.contains("Location=\"${service.url}/api/rest/saml2/logout\""))
    }

    @Test
    fun singleSignOnAnswersWithAResponseSignedForTheLoggedInUser() {
        val request = """<samlp:AuthnRequest xmlns:samlp="urn:oasis:names:tc:SAML:2.0:protocol"
            xmlns:saml="urn:oasis:names:tc:SAML:2.0:assertion" ID="_req1" Version="2.0"
            IssueInstant="2020-01-01T00:00:00Z" AssertionConsumerServiceURL="$ACS"><saml:Issuer>$SP</saml:Issuer></samlp:AuthnRequest>"""
        val toLogin = service.get("/api/rest/saml2?SAMLRequest=${redirectEncoded(request)}&RelayState=back")
        assertEquals(303, toLogin.responseCode)
        // The user logs in at the service's own OAuth 2.0 server, which then sends a code to the identity provider.
        val authorize = URI(toLogin.getHeaderField("Location"))
        assertEquals("${service.url}/api/rest/oauth2/auth", authorize.toString().substringBefore('?'))
        val parameters = authorize.rawQuery.split('&').associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val rootServiceId = service.asRoot { legacyTransactional { XdRoots.rootService.uuid } }
        assertEquals(rootServiceId, parameters["client_id"])
        val callbackUrl = "${service.url}/api/rest/saml2/oauth"
        assertEquals(callbackUrl, parameters["redirect_uri"])
        // The server authorizes only users its licence covers, and no licence ships: the code it gives the logged-in admin is staged in its store.
        @Suppress("UNCHECKED_CAST")
        val codes = service.context.getBean("authorizationCodeStore") as OneTimeStore<AuthorizationCode>
        val code = service.asRoot {
            legacyTransactional {
                codes.put(AuthorizationCode(XdRoots.rootService, UserSession(XdUser.all().asSequence().first { it.login == "admin" }), listOf(XdRoots.rootService), callbackUrl, false))
            }
        }
        val callback = "$callbackUrl?code=$code&state=${parameters["state"]}"

        val form = service.get(callback)
        assertEquals(form.getHeaderField("Location"), 200, form.responseCode)
        val html = form.inputStream.reader().readText()
        assertTrue(html, html.contains("action=\"$ACS\""))
        val response = parse(formValue(html, "SAMLResponse")) as Response
        assertEquals("_req1", response.inResponseTo)
        val assertion = response.assertions.single()
        assertEquals("admin@localhost", assertion.subject.nameID.value)
        assertEquals("admin", (assertion.attributeStatements.single().attributes.single { it.name == "login" }.attributeValues.single() as XSString).value)
        SignatureValidator(SecurityHelper.getSimpleCredential(idpKey, null)).validate(assertion.signature)
    }

    @Test
    fun singleSignOnRefusesAUserWithNoEmailOrAnUnverifiedOne() {
        service.asRoot {
            legacyTransactional {
                XdUser.new("nomail")
                XdUser.new("unverified").profile.createOrUpdateEmail("unverified@localhost", false)
            }
        }
        val noEmail = signOnAs("nomail")
        assertTrue(noEmail, noEmail.contains("error=saml_email_required"))
        val unverified = signOnAs("unverified")
        assertTrue(unverified, unverified.contains("error=saml_email_unverified"))
    }

    @Test
    fun singleLogoutEndsTheSessionAndAnswersTheServiceProvider() {
        val request = """<samlp:LogoutRequest xmlns:samlp="urn:oasis:names:tc:SAML:2.0:protocol"
            xmlns:saml="urn:oasis:names:tc:SAML:2.0:assertion" ID="_out1" Version="2.0"
            IssueInstant="2020-01-01T00:00:00Z"><saml:Issuer>$SP</saml:Issuer><saml:NameID>admin@localhost</saml:NameID></samlp:LogoutRequest>"""
        val toLogout = service.get("/api/rest/saml2/logout?SAMLRequest=${redirectEncoded(request)}")
        assertEquals(303, toLogout.responseCode)
        val loggedOut = service.get(toLogout.getHeaderField("Location"))
        assertEquals(302, loggedOut.responseCode)
        assertTrue(loggedOut.headerFields["Set-Cookie"].toString(), loggedOut.headerFields["Set-Cookie"].orEmpty().any { it.startsWith("CASTGC=") })
        val callback = loggedOut.getHeaderField("Location")
        assertTrue(callback, callback.startsWith("${service.url}/api/rest/saml2/logout/oauth?"))

        val form = service.get(callback)
        assertEquals(200, form.responseCode)
        val response = parse(formValue(form.inputStream.reader().readText(), "SAMLResponse")) as LogoutResponse
        assertEquals("_out1", response.inResponseTo)
        assertEquals("acme.example/hub", response.issuer.value)
    }

    @Test
    fun serviceProviderModuleServesItsMetadata() {
        val moduleId = service.asRoot {
            legacyTransactional {
                XdSamlAuthModule.new("Corporate SSO", "https://idp.localhost/sso", null).apply {
                    spEntityId = "${service.url}/sp"; idpEntityId = "https://idp.localhost"; certificateFingerprint = "ab".repeat(32)
                }.uuid
            }
        }
        val connection = service.get("/api/rest/oauth2/interactive/login/$moduleId/metadata")
        assertEquals(200, connection.responseCode)
        val xml = connection.inputStream.reader().readText()
        assertTrue(xml, xml.contains("AssertionConsumerService"))
        assertTrue(xml, xml.contains("${service.url}/"))
    }

    /** Where the identity provider sends the user after a sign-on request the user logged in for. */
    private fun signOnAs(login: String): String {
        val request = """<samlp:AuthnRequest xmlns:samlp="urn:oasis:names:tc:SAML:2.0:protocol"
            xmlns:saml="urn:oasis:names:tc:SAML:2.0:assertion" ID="_req2" Version="2.0"
            IssueInstant="2020-01-01T00:00:00Z" AssertionConsumerServiceURL="$ACS"><saml:Issuer>$SP</saml:Issuer></samlp:AuthnRequest>"""
        val toLogin = service.get("/api/rest/saml2?SAMLRequest=${redirectEncoded(request)}")
        val state = URI(toLogin.getHeaderField("Location")).rawQuery.split('&').first { it.startsWith("state=") }.substringAfter('=')
        val callbackUrl = "${service.url}/api/rest/saml2/oauth"
        @Suppress("UNCHECKED_CAST")
        val codes = service.context.getBean("authorizationCodeStore") as OneTimeStore<AuthorizationCode>
        val code = service.asRoot {
            legacyTransactional {
                codes.put(AuthorizationCode(XdRoots.rootService, UserSession(XdUser.all().asSequence().first { it.login == login }), listOf(XdRoots.rootService), callbackUrl, false))
            }
        }
        val callback = service.get("$callbackUrl?code=$code&state=$state")
        return "${callback.responseCode} ${callback.getHeaderField("Location")}"
    }

    private fun redirectEncoded(xml: String): String {
        val deflated = ByteArrayOutputStream().also { out ->
            DeflaterOutputStream(out, Deflater(Deflater.DEFAULT_COMPRESSION, true)).use { it.write(xml.toByteArray()) }
        }.toByteArray()
        return URLEncoder.encode(Base64.getEncoder().encodeToString(deflated), "UTF-8")
    }

    private fun formValue(html: String, name: String): String =
            Regex("name=\"$name\"\\s+value=\"([^\"]*)\"").find(html)?.groupValues?.get(1) ?: throw AssertionError("No $name in $html")

    private fun parse(base64: String): XMLObject {
        val factory = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
        return factory.newDocumentBuilder().parse(Base64.getDecoder().decode(base64).inputStream()).documentElement.unmarshall()
    }
}
