/*
 * Runs an OpenID 2.0 login as three calls that share one DiscoveryInformation and one return URL:
 * discover, then buildRequest for the redirect, then verifyResponse on the parameters sent back.
 * The wrapped ConsumerManager keeps the provider associations between these calls, so the modules
 * share one instance. schemas ties each configured schema to a fixed alias, and attributesOf reads
 * the answer back by that alias. Library failures are rethrown as an OpenIDAuthenticationException
 * of the matching kind.
 */
package jetbrains.jetpass.auth.module.openid.dnq.ui.login

import jetbrains.jetpass.auth.module.openid.dnq.xd.XdOpenIDAuthModule
import jetbrains.jetpass.auth.module.openid.rest.client.api.OpenIDUserDetails
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.pojo.api.authority.BaseUserDetailsImpl
import jetbrains.jetpass.pojo.api.authority.profile.EmailContactImpl
import org.openid4java.OpenIDException
import org.openid4java.consumer.ConsumerManager
import org.openid4java.discovery.DiscoveryInformation
import org.openid4java.message.AuthSuccess
import org.openid4java.message.ParameterList
import org.openid4java.message.ax.AxMessage
import org.openid4java.message.ax.FetchRequest
import org.openid4java.message.ax.FetchResponse

/**
 * The OpenID 2.0 relying party of the service: finds the provider of a module, sends the user
 * there with an attribute exchange request for the module's schemas, and checks the answer.
 */
class OpenIdConsumer(private val manager: ConsumerManager = ConsumerManager()) {

    /** Discovers the provider at the module's URL and associates with it. */
    fun discover(authModule: XdOpenIDAuthModule): DiscoveryInformation {
        try {
            // A module without a URL fails here, before any network call; discover reads the
            // provider's endpoints from the URL.
            val discoveries = manager.discover(authModule.url ?: throw OpenIDAuthenticationException.authFailed(IllegalStateException("OpenID module ${authModule.name} has no URL")))
            return manager.associate(discoveries) ?: throw OpenIDAuthenticationException.authFailed(IllegalStateException("No OpenID provider found at ${authModule.url}"))
        } catch (e: OpenIDException) {
            throw OpenIDAuthenticationException.authFailed(e)
        }
    }

    /** The URL at the provider that asks the user to log in and returns to [returnTo]. */
    fun buildRequest(discovered: DiscoveryInformation, authModule: XdOpenIDAuthModule, returnTo: String): String {
        try {
            val authRequest = manager.authenticate(discovered, returnTo)
            val fetch = FetchRequest.createFetchRequest()
            // Each attribute is marked required. Its alias is one of the companion constants, so
            // attributesOf can look the value up by the same key.
            schemas(authModule).forEach { (alias, schema) -> fetch.addAttribute(alias, schema, true) }
            // With no schemas set, no empty attribute exchange extension is added to the request.
            if (fetch.attributes.isNotEmpty()) {
                authRequest.addExtension(fetch)
            }
            // The argument true asks for a URL that carries the request in its query, for a
            // redirect by GET.
            return authRequest.getDestinationUrl(true)
        } catch (e: OpenIDException) {
            throw OpenIDAuthenticationException.authFailed(e)
        }
    }

    /**
     * Checks the provider's answer (the parameters of the request to [returnTo]) and gives the
     * identifier and the data of the user.
     */
    fun verifyResponse(discovered: DiscoveryInformation, authModule: XdOpenIDAuthModule, returnTo: String,
                       parameters: Map<String, Array<String>>, container: JetPassDAOContainer): OpenIDUserDetails {
        // Only the first value of each parameter is kept; a parameter with no values becomes null.
        val response = ParameterList(parameters.mapValues { it.value.firstOrNull() })
        // Cancelling at the provider is reported as denied, not failed, and is checked before any
        // verification.
        if ("cancel" == response.getParameterValue("openid.mode")) {
            throw OpenIDAuthenticationException.authDenied()
        }
        val verification = try {
            // Verification must use the same return URL and discovery as buildRequest, because the
            // answer is checked against them.
            manager.verify(returnTo, response, discovered)
        } catch (e: OpenIDException) {
            throw OpenIDAuthenticationException.authFailed(e)
        }
        val verified = verification.verifiedId ?: throw OpenIDAuthenticationException.responseUnverified()
        val attributes = try {
            // An answer that is not an AuthSuccess gives no attributes instead of an error.
            attributesOf(verification.authResponse as? AuthSuccess, authModule)
        } catch (e: OpenIDException) {
            throw OpenIDAuthenticationException.cantGetUser(e)
        }
        return OpenIDUserDetailsData().apply {
            this.authModule = container.jetPassAuthModuleDAO.wrapEntity(authModule)
            setIdentifier(verified.identifier)
            val first = attributes[FIRST_NAME]
            val last = attributes[LAST_NAME]
            // A provided full name wins. Otherwise first and last are joined: "Ann" and "Lee" give
            // "Ann Lee", only "Ann" gives "Ann", and neither gives an empty string, which becomes
            // null.
            setFullName(attributes[FULL_NAME] ?: listOfNotNull(first, last).joinToString(" ").ifEmpty { null })
            attributes[EMAIL]?.let { email = EmailContactImpl(it, authModule.isEmailVerified) }
            avatar = attributes[AVATAR]
        }
    }

    private fun attributesOf(success: AuthSuccess?, authModule: XdOpenIDAuthModule): Map<String, String> {
        // Without an attribute exchange extension, the user gets no name, e-mail or avatar.
        if (success == null || !success.hasExtension(AxMessage.OPENID_NS_AX)) return emptyMap()
        val fetch = success.getExtension(AxMessage.OPENID_NS_AX) as? FetchResponse ?: return emptyMap()
        // Only aliases of the module's current schemas are read. Blank values are dropped and the
        // rest are trimmed, so " Ann " becomes "Ann".
        return schemas(authModule).keys.mapNotNull { alias ->
            fetch.getAttributeValue(alias)?.takeIf { it.isNotBlank() }?.let { alias to it.trim() }
        }.toMap()
    }

    /**
     * Schemas that are null or blank are left out, so their attributes are neither requested nor
     * read.
     */
    private fun schemas(authModule: XdOpenIDAuthModule): Map<String, String> = listOfNotNull(
            authModule.emailSchema?.let { EMAIL to it },
            authModule.firstNameSchema?.let { FIRST_NAME to it },
            authModule.lastNameSchema?.let { LAST_NAME to it },
            authModule.fullNameSchema?.let { FULL_NAME to it },
            authModule.avatarSchema?.let { AVATAR to it }
    ).filter { it.second.isNotBlank() }.toMap()

    /** The user an OpenID provider verified. */
    class OpenIDUserDetailsData : BaseUserDetailsImpl(), OpenIDUserDetails {
        private var identifierValue: String? = null
        private var fullNameValue: String? = null

        /** The URL of the user's picture the provider gave, if any. */
        var avatar: String? = null

        override fun getIdentifier(): String? = identifierValue
        fun setIdentifier(value: String?) {
            identifierValue = value
        }

        override fun getFullName(): String? = fullNameValue
        fun setFullName(value: String?) {
            fullNameValue = value
        }
    }

    companion object {
        /**
         * These names are both the attribute exchange aliases and the keys of the attribute map.
         */
        private const val EMAIL = "email"
        private const val FIRST_NAME = "firstName"
        private const val LAST_NAME = "lastName"
        private const val FULL_NAME = "fullName"
        private const val AVATAR = "avatar"

        /** The consumer the OpenID modules share: it keeps the associations with the providers. */
        val instance: OpenIdConsumer by lazy { OpenIdConsumer() }
    }
}
