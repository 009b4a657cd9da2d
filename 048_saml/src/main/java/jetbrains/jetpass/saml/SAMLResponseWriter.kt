package jetbrains.jetpass.saml

import jetbrains.jetpass.saml.response.SupportedNameIdType
import jetbrains.jetpass.xml.invoke
import jetbrains.jetpass.xml.marshall
import jetbrains.jetpass.xml.print

import mu.KLogging

import org.opensaml.saml2.core.Assertion
import org.opensaml.saml2.core.Attribute
import org.opensaml.saml2.core.AttributeStatement
import org.opensaml.saml2.core.AttributeValue
import org.opensaml.saml2.core.Audience
import org.opensaml.saml2.core.AudienceRestriction
import org.opensaml.saml2.core.AuthnContext
import org.opensaml.saml2.core.AuthnContextClassRef
import org.opensaml.saml2.core.AuthnStatement
import org.opensaml.saml2.core.Conditions
import org.opensaml.saml2.core.Issuer
import org.opensaml.saml2.core.LogoutResponse
import org.opensaml.saml2.core.NameID
import org.opensaml.saml2.core.Response
import org.opensaml.saml2.core.Status
import org.opensaml.saml2.core.StatusCode
import org.opensaml.saml2.core.Subject
import org.opensaml.saml2.core.SubjectConfirmation
import org.opensaml.saml2.core.SubjectConfirmationData
import org.opensaml.xml.XMLObject
import org.opensaml.xml.schema.XSString
import org.opensaml.xml.security.SecurityHelper
import org.opensaml.xml.security.credential.Credential
import org.opensaml.xml.signature.Signature
import org.opensaml.xml.signature.Signer
import org.w3c.dom.Document

class SAMLResponseWriter {
    fun writeAuthnResponse(request: SAMLAuthnRequest, response: SAMLAuthnResponse, credential: Credential?): String {
        val authnResponse = authnResponse(request, response)
        // The signature goes on the first assertion, not on the Response envelope. authnResponse
        // always adds exactly one assertion, so first() has an element to return.
        val signedResponse = authnResponse.toDocument(credential) { signature ->
            authnResponse.assertions.first().signature = signature
        }
        // The lambda is only evaluated when info logging is enabled, so the pretty-printed copy is
        // only built then. When it runs, it logs the whole response, attribute values included.
        logger.info { "Authn response: " + signedResponse.print(true) }
        return signedResponse.print()
    }

    fun writeLogoutResponse(request: SAMLLogoutRequest, response: SAMLLogoutResponse, credential: Credential?): String {
        val logoutResponse = logoutResponse(request, response)
        // A logout response has no assertion, so the signature is attached to the LogoutResponse
        // element itself.
        val signedResponse = logoutResponse.toDocument(credential) { signature ->
            logoutResponse.signature = signature
        }
        logger.info { "Logout response: " + signedResponse.print(true) }
        return signedResponse.print()
    }

    /**
     * Links the reply to the request through inResponseTo, and addresses it to the request's ACS
     * URL through destination. The issue instant and issuer are shared with the embedded
     * assertion.
     */
    fun authnResponse(request: SAMLAuthnRequest, response: SAMLAuthnResponse) = Response.DEFAULT_ELEMENT_NAME<Response> {
        id = response.id
        inResponseTo = request.id
        issueInstant = response.issuedAt
        destination = request.acsUrl
        issuer = Issuer.DEFAULT_ELEMENT_NAME<Issuer> {
            value = response.issuer
        }
        status = success()
        assertions.add(authnAssertion(request, response))
    }

    fun success() = Status.DEFAULT_ELEMENT_NAME<Status> {
        statusCode = StatusCode.DEFAULT_ELEMENT_NAME<StatusCode> {
            value = "urn:oasis:names:tc:SAML:2.0:status:Success"
        }
    }

    /**
     * The NameID is always given the email format, whatever response.name holds. The bearer
     * confirmation and the conditions both use response.notOnOrAfterDate as their end time, so
     * they expire together.
     */
    fun authnAssertion(request: SAMLAuthnRequest, response: SAMLAuthnResponse) = Assertion.DEFAULT_ELEMENT_NAME<Assertion> {
        id = response.assertionId
        issueInstant = response.issuedAt
        issuer = Issuer.DEFAULT_ELEMENT_NAME<Issuer> {
            value = response.issuer
        }
        subject = Subject.DEFAULT_ELEMENT_NAME<Subject> {
            nameID = NameID.DEFAULT_ELEMENT_NAME<NameID> {
                value = response.name
                format = SupportedNameIdType.EMAIL.uri
            }
            subjectConfirmations += SubjectConfirmation.DEFAULT_ELEMENT_NAME<SubjectConfirmation> {
                method = "urn:oasis:names:tc:SAML:2.0:cm:bearer"
                // Binds the bearer confirmation to this request's id and ACS URL.
                subjectConfirmationData = SubjectConfirmationData.DEFAULT_ELEMENT_NAME<SubjectConfirmationData> {
                    inResponseTo = request.id
                    notOnOrAfter = response.notOnOrAfterDate
                    recipient = request.acsUrl
                }
            }
        }
        conditions = Conditions.DEFAULT_ELEMENT_NAME<Conditions> {
            notBefore = response.notBeforeDate
            notOnOrAfter = response.notOnOrAfterDate
            audienceRestrictions += AudienceRestriction.DEFAULT_ELEMENT_NAME<AudienceRestriction> {
                audiences += Audience.DEFAULT_ELEMENT_NAME<Audience> {
                    // The only audience is the issuer of the incoming request.
                    audienceURI = request.issuer
                }
            }
        }
        statements += AuthnStatement.DEFAULT_ELEMENT_NAME<AuthnStatement> {
            authnInstant = response.issuedAt
            authnContext = AuthnContext.DEFAULT_ELEMENT_NAME<AuthnContext> {
                authnContextClassRef = AuthnContextClassRef.DEFAULT_ELEMENT_NAME<AuthnContextClassRef> {
                    authnContextClassRef = "urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport"
                }
            }
            sessionIndex = response.sessionIndex
        }
        // Include attributes if present
        if (!response.attributes.isEmpty()) {
            statements += AttributeStatement.DEFAULT_ELEMENT_NAME<AttributeStatement> {
                for ((attrName, values) in response.attributes) {
                    attributes += Attribute.DEFAULT_ELEMENT_NAME<Attribute> {
                        name = attrName
                        nameFormat = "urn:oasis:names:tc:SAML:2.0:attrname-format:basic"
                        for (value in values) {
                            // Builds the value as an XSString with its schema type name, so it
                            // carries a string type rather than an untyped element.
                            attributeValues += AttributeValue.DEFAULT_ELEMENT_NAME<XSString>(XSString.TYPE_NAME) {
                                this.value = value
                            }
                        }
                    }
                }
            }
        }
    }

    fun logoutResponse(request: SAMLLogoutRequest, response: SAMLLogoutResponse) = LogoutResponse.DEFAULT_ELEMENT_NAME<LogoutResponse> {
        id = response.id
        inResponseTo = request.id
        issueInstant = response.issuedAt
        destination = request.acsUrl
        status = success()
        issuer = Issuer.DEFAULT_ELEMENT_NAME<Issuer> {
            value = response.issuer
        }
    }

    /**
     * The signature must be attached before marshall() so that its element is part of the DOM.
     * Signer.signObject must run after marshall() because it computes the signature over that
     * marshalled DOM.
     */
    private fun XMLObject.toDocument(credential: Credential?, sign: (Signature) -> Unit): Document {
        val element = if (credential != null) {
            val signature = signature(credential)
            sign(signature)
            val result = marshall()
            Signer.signObject(signature)
            result
        } else {
            marshall()
        }
        // Returns the owner document rather than the element, so that print() emits the whole
        // tree.
        return element.ownerDocument
    }

    private fun signature(credential: Credential) = Signature.DEFAULT_ELEMENT_NAME<Signature> {
        signingCredential = credential
        canonicalizationAlgorithm = "http://www.w3.org/2001/10/xml-exc-c14n#"
        // Fills in the signature algorithm and key info from the credential, passing null for both
        // the security configuration and the key-info generator name.
        SecurityHelper.prepareSignatureParams(this, credential, null, null)
    }

    companion object : KLogging()
}
