/*
 * Covers both directions of the identity provider: decoding a redirect-binding AuthnRequest, which
 * arrives as raw deflated XML in Base64, and writing a signed Response to it. Decoding failures
 * are expected as HubSAMLException, which maps to a 400 error with a fixed error code. The written
 * response is parsed back into OpenSAML objects so that its addressing, subject, audience,
 * attribute and signature can be checked.
 */
package jetbrains.jetpass.saml

import jetbrains.jetpass.saml.response.SupportedNameIdType
import jetbrains.jetpass.xml.unmarshall
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.opensaml.saml2.core.AuthnRequest
import org.opensaml.saml2.core.Response
import org.opensaml.xml.schema.XSString
import org.opensaml.xml.security.SecurityHelper
import org.opensaml.xml.signature.SignatureValidator
import org.opensaml.xml.validation.ValidationException
import java.io.ByteArrayOutputStream
import java.security.KeyPairGenerator
import java.util.Base64
import java.util.zip.Deflater
import java.util.zip.DeflaterOutputStream
import javax.xml.parsers.DocumentBuilderFactory

/** The identity provider reads a service provider's AuthnRequest and answers with a signed Response. */
class SAMLIdentityProviderTest {
    /**
     * A minimal request that carries the ID, the consumer URL and the issuer the tests compare
     * against.
     */
    private val authnRequestXml = """<samlp:AuthnRequest xmlns:samlp="urn:oasis:names:tc:SAML:2.0:protocol"
        xmlns:saml="urn:oasis:names:tc:SAML:2.0:assertion" ID="_req1" Version="2.0"
        IssueInstant="2020-01-01T00:00:00Z" AssertionConsumerServiceURL="https://sp.localhost/acs">
        <saml:Issuer>https://sp.localhost</saml:Issuer></samlp:AuthnRequest>"""

    @Test
    fun redirectBindingRequestIsInflatedAndParsed() {
        // nowrap true makes Deflater write raw deflate data with no zlib header or checksum; use
        // closes the stream, which finishes the data before toByteArray reads it.
        val deflated = ByteArrayOutputStream().also { out ->
            DeflaterOutputStream(out, Deflater(Deflater.DEFAULT_COMPRESSION, true)).use { it.write(authnRequestXml.toByteArray()) }
        }.toByteArray()
        val request = SAMLRedirectRequestDecoder(Base64.getEncoder().encodeToString(deflated)).decode() as AuthnRequest
        assertEquals("_req1", request.id)
        assertEquals("https://sp.localhost", request.issuer.value)
        assertEquals("https://sp.localhost/acs", request.assertionConsumerServiceURL)
    }

    @Test
    fun malformedRequestsAreRefusedAsBadRequests() {
        // The asterisk and exclamation mark fall outside the Base64 alphabet, so decoding fails
        // before any inflation.
        val badBase64 = assertThrows(HubSAMLException::class.java) { SAMLRedirectRequestDecoder("not*base64!").decode() }
        assertEquals(400, badBase64.toError().statusCode)
        assertEquals("saml_malformed_request", badBase64.toError().error)
        assertTrue(badBase64.message, badBase64.message!!.startsWith("Cannot decode SAML request base64"))

        // Base64 of plain (not deflated) XML is what the POST binding sends, not the redirect binding.
        val notDeflated = assertThrows(HubSAMLException::class.java) {
            // Valid Base64 over XML that was never deflated fails at the inflation step instead.
            SAMLRedirectRequestDecoder(Base64.getEncoder().encodeToString(authnRequestXml.toByteArray())).decode()
        }
        assertTrue(notDeflated.message, notDeflated.message!!.startsWith("Cannot deflate SAML request"))
    }

    @Test
    fun responseAssertionIsSignedForTheRequester() {
        // A new 2048-bit RSA pair each run: the private key signs, and a credential holding only
        // the public key verifies.
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val request = SAMLAuthnRequest("_req1", "https://sp.localhost/acs", "https://sp.localhost",
                SupportedNameIdType.EMAIL, DateTime.now())
        val answer = SAMLAuthnResponse("jane@example.com", "https://idp.localhost", attributes = mapOf("login" to listOf("jane")))
        val xml = SAMLResponseWriter().writeAuthnResponse(request, answer,
                SecurityHelper.getSimpleCredential(keys.public, keys.private))

        val response = parse(xml)
        assertEquals("_req1", response.inResponseTo)
        assertEquals("https://sp.localhost/acs", response.destination)
        val assertion = response.assertions.single()
        assertEquals("jane@example.com", assertion.subject.nameID.value)
        // The audience restriction names the request's issuer, the service provider that asked.
        assertEquals("https://sp.localhost", assertion.conditions.audienceRestrictions.single().audiences.single().audienceURI)
        // The login attribute is written as a string value, so it reads back as XSString.
        assertEquals("jane", (assertion.attributeStatements.single().attributes.single().attributeValues.single() as XSString).value)
        val validator = SignatureValidator(SecurityHelper.getSimpleCredential(keys.public, null))
        // validate throws ValidationException on a bad signature, so returning normally is the
        // check.
        validator.validate(assertion.signature)

        // Changing the subject after signing must break the signature over the assertion.
        val tampered = parse(xml.replace("jane@example.com", "joe@example.com")).assertions.single()
        assertThrows(ValidationException::class.java) { validator.validate(tampered.signature) }
    }

    private fun parse(xml: String): Response {
        // OpenSAML unmarshals elements by namespace and name, so the parser has to be namespace
        // aware.
        val factory = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
        return factory.newDocumentBuilder().parse(xml.byteInputStream()).documentElement.unmarshall() as Response
    }
}
