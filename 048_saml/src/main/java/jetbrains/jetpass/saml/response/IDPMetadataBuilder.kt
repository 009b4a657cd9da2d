package jetbrains.jetpass.saml.response

import java.net.URI
import jetbrains.jetpass.saml.api.IdentityProviderMetadata
import jetbrains.jetpass.xml.invoke
import jetbrains.jetpass.xml.marshall
import jetbrains.jetpass.xml.print
import org.opensaml.common.xml.SAMLConstants
import org.opensaml.saml2.metadata.EntityDescriptor
import org.opensaml.saml2.metadata.IDPSSODescriptor
import org.opensaml.saml2.metadata.NameIDFormat
import org.opensaml.saml2.metadata.SingleLogoutService
import org.opensaml.saml2.metadata.SingleSignOnService

/**
 * Writes the SAML 2.0 metadata of the identity provider: its entity id, the name id format and the
 * endpoints. Single sign-on takes the HTTP-Redirect and HTTP-POST bindings at [ssoUrl]; single
 * logout takes the HTTP-Redirect binding at [logoutUrl], and [sloUrl] is given as its response
 * location.
 */
class IDPMetadataBuilder(
        val entityMetadata: IdentityProviderMetadata,
        val ssoUrl: URI,
        val sloUrl: URI,
        val logoutUrl: URI
) {
    fun build(): String {
        val descriptor = EntityDescriptor.DEFAULT_ELEMENT_NAME<EntityDescriptor> {
            entityID = entityMetadata.entityId
            roleDescriptors += IDPSSODescriptor.DEFAULT_ELEMENT_NAME<IDPSSODescriptor> {
                addSupportedProtocol(SAMLConstants.SAML20P_NS)
                nameIDFormats += NameIDFormat.DEFAULT_ELEMENT_NAME<NameIDFormat> {
                    format = entityMetadata.nameIdType ?: SupportedNameIdType.EMAIL.uri
                }
                for (binding in listOf(SAMLConstants.SAML2_REDIRECT_BINDING_URI, SAMLConstants.SAML2_POST_BINDING_URI)) {
                    singleSignOnServices += SingleSignOnService.DEFAULT_ELEMENT_NAME<SingleSignOnService> {
                        this.binding = binding
                        location = ssoUrl.toASCIIString()
                    }
                }
                singleLogoutServices += SingleLogoutService.DEFAULT_ELEMENT_NAME<SingleLogoutService> {
                    binding = SAMLConstants.SAML2_REDIRECT_BINDING_URI
                    location = logoutUrl.toASCIIString()
                    responseLocation = sloUrl.toASCIIString()
                }
            }
        }
        return descriptor.marshall().ownerDocument.print(true)
    }
}
