/*
 * Runs the service-provider side of SAML sign-in for one configured module, using the OneLogin
 * java-saml Auth class. Each entry point first rebuilds Saml2Settings from the module's stored
 * fields and the given AuthUrl. start sends the browser to the identity provider and records the
 * outgoing request id in State. authenticate later checks the returned response against that id
 * and maps its attributes onto a SamlUserDetailsImpl. Library failures are rethrown as
 * SamlAuthenticationException.
 */
package jetbrains.jetpass.auth.module.saml.dnq.persistence

import com.onelogin.saml2.Auth
import com.onelogin.saml2.settings.Saml2Settings
import com.onelogin.saml2.settings.SettingsBuilder

import java.net.URI

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.core.Response

import jetbrains.jetpass.auth.module.dnq.authentication.AuthUrl
import jetbrains.jetpass.auth.module.dnq.authentication.FederatedAuthenticationHandler
import jetbrains.jetpass.auth.module.dnq.authentication.ServletRequestCredentials
import jetbrains.jetpass.auth.module.dnq.authentication.State
import jetbrains.jetpass.auth.module.saml.api.SamlUserDetailsImpl
import jetbrains.jetpass.auth.module.saml.rest.client.api.SamlUserDetails
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.pojo.api.authority.profile.EmailContactImpl
import jetbrains.jetpass.pojo.api.authority.profile.EmailUtils

import mu.KLogging

class SamlFederatedAuthenticationHandler(
    private val xdAuthModule: XdSamlAuthModule,
    private val container: JetPassDAOContainer) : FederatedAuthenticationHandler<SamlUserDetails> {

    companion object : KLogging() {
        /**
         * The id of the SAML request start sent; reading it before it is stored fails instead of
         * yielding null.
         */
        var State.requestId: String by State.Attribute { throw IllegalStateException("State::requestId shouldn't be empty") }
    }

    /**
     * The final true argument makes login return the redirect URL instead of writing to the
     * response, so the method can answer with a 303 See Other. stateId is passed as the return
     * target, which comes back as RelayState.
     */
    override fun start(request: HttpServletRequest, state: State, stateId: String, authUrl: AuthUrl): Response {
        val settings = buildSamlSettings(authUrl)
        try {
            val auth = Auth(settings, request, null)
            val authURI = auth.login(stateId, false, false, true, true)
            val lastRequestId = auth.lastRequestId
            // authenticate later hands this id to processResponse, so with strict mode on, a
            // response to any other request is refused.
            state.requestId = lastRequestId
            return Response.seeOther(URI.create(authURI)).build()
        } catch (e: Exception) {
            throw SamlAuthenticationException.toAuthenticationException(e)
        }
    }

    /**
     * Settings failures and metadata validation errors both surface as
     * SamlAuthenticationException. Only the first validation error is reported, and it goes
     * through the string overload with code hub-auth-saml-error.
     */
    fun generateMetadataXml(authUrl: AuthUrl): String {
        val metadata = try {
            val settings = buildSamlSettings(authUrl)
            settings.spMetadata
        } catch (e: Exception) {
            throw SamlAuthenticationException.toAuthenticationException(e)
        }
        val errors = Saml2Settings.validateMetadata(metadata)
        if (errors.isNotEmpty()) {
            throw SamlAuthenticationException.toAuthenticationException(errors.first())
        }
        return metadata
    }

    /**
     * Failures while building Auth or processing the response become coded exceptions. A processed
     * but unauthenticated response raises the not-authenticated exception with the library's last
     * error reason, or its default text when there is none.
     */
    override fun authenticate(credentials: ServletRequestCredentials): SamlUserDetails {
        val auth = try {
            Auth(buildSamlSettings(credentials.authUrl), credentials.request, null).also {
                it.processResponse(credentials.state.requestId)
            }
        } catch (e: Exception) {
            throw SamlAuthenticationException.toAuthenticationException(e)
        }
        if (!auth.isAuthenticated) {
            throw SamlAuthenticationException.notAuthenticated(auth.lastErrorReason)
        }

        return SamlUserDetailsImpl().also {
            it.authModule = container.jetPassAuthModuleDAO.wrapEntity(xdAuthModule)
            it.nameId = auth.nameId
            // The email is kept only if it matches EmailUtils.EMAIL_PATTERN; otherwise it is
            // dropped and logged. Its verified flag comes from the module, not from the response.
            getFirstAttribute(auth, xdAuthModule.emailAttributeName)?.let { attr ->
                if (EmailUtils.EMAIL_PATTERN.matches(attr)) {
                    it.email = EmailContactImpl(attr, xdAuthModule.isEmailVerified)
                } else {
                    logger.info {
                        """Email for SAML credentials of user "${it.nameId}" was not set because "email" is not a correct email address"""
                    }
                }
            }
            it.login = getFirstAttribute(auth, xdAuthModule.loginAttributeName)
            val fullName = getJoinedAttribute(auth, xdAuthModule.fullNameAttributeName)
            val firstName = getJoinedAttribute(auth, xdAuthModule.firstNameAttributeName)
            val lastName = getJoinedAttribute(auth, xdAuthModule.lastNameAttributeName)
            // For example, with no full-name attribute, first "Ann" and last "Lee" give "Ann Lee".
            // Only a last name gives "Lee", and neither gives null.
            it.fullName = fullName ?: if (firstName != null && lastName != null) "$firstName $lastName" else firstName ?: lastName
        }
    }

    /**
     * Returns null when the module has no attribute name configured or the response lacks that
     * attribute. The first value is returned untrimmed.
     */
    private fun getFirstAttribute(auth: Auth, attributeName: String?) =
            attributeName?.let { auth.attributes[it]?.firstOrNull() }

    /**
     * Trims each value, drops blank ones and joins the rest with a space, so [" Ann ", "",
     * "Marie"] gives "Ann Marie". All-blank or missing values give null rather than an empty
     * string.
     */
    private fun getJoinedAttribute(auth: Auth, attributeName: String?) =
            attributeName?.let { name ->
                auth.attributes[name]?.asSequence()?.mapNotNull { it.trim().takeIf { it.isNotEmpty() } }
                        ?.takeIf { it.any() }
                        ?.joinToString(" ")
            }

    override fun getReturnUri(authUrl: AuthUrl): URI = URI.create(authUrl.getFederatedReturnURL(xdAuthModule.uuid))

    /**
     * Returns the state id that start passed to login, or null when the request carries no
     * RelayState.
     */
    override fun restoreState(request: HttpServletRequest): String? = request.getParameter("RelayState")

    fun buildSamlSettings(authUrl: AuthUrl): Saml2Settings {
        val builder = SettingsBuilder()
        // Colons are stripped and letters lowercased, so "AB:12:CD" becomes "ab12cd".
        val fingerprint = xdAuthModule.certificateFingerprint.replace(":", "").toLowerCase()
        val technicalContactUser = xdAuthModule.contactUser
        val technicalContactEmailAddress = xdAuthModule.contactUser?.profile?.email?.email
        // Strict mode is on and no single-logout URL is set. The contact fields may be null when
        // the module has no contact user or that user has no email.
        return builder.fromValues(mapOf(
            "onelogin.saml2.strict" to true,
            "onelogin.saml2.debug" to true,
            // Service Provider Information
            "onelogin.saml2.sp.entityid" to xdAuthModule.spEntityId,
            "onelogin.saml2.sp.assertion_consumer_service.url" to xdAuthModule.getAcsUrl(authUrl),
            "onelogin.saml2.sp.single_logout_service.url" to null,
            // Identity Provider Information
            "onelogin.saml2.idp.entityid" to xdAuthModule.idpEntityId,
            "onelogin.saml2.idp.single_sign_on_service.url" to xdAuthModule.url,
            "onelogin.saml2.idp.certfingerprint" to fingerprint,
            "onelogin.saml2.idp.certfingerprint_algorithm" to xdAuthModule.certificateFingerprintAlgorithm,
            // Technical Contact Information
            "onelogin.saml2.contacts.technical.given_name" to technicalContactUser?.visibleName,
            "onelogin.saml2.contacts.technical.email_address" to technicalContactEmailAddress
        )).build()
    }
}
