/*
 * Persists a SAML 2.0 external authentication module. It holds the service provider and identity
 * provider entity IDs, a certificate fingerprint and its algorithm, attribute names for user
 * fields, an optional contact user and an optional button image. The companion's new fills in
 * SHA-256 and default attribute names, and it links the contact user only when that user has a
 * verified email. beforeFlush applies the same rule to any later change by raising a validation
 * exception. Per-module URLs and the login button descriptor are built from an AuthUrl plus the
 * module's uuid, and authentication goes to a SamlFederatedAuthenticationHandler that uses the
 * Spring-resolved daoContainer.
 */
package jetbrains.jetpass.auth.module.saml.dnq.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.api.authority.module.Credentials
import jetbrains.jetpass.auth.module.dnq.authentication.AuthUrl
import jetbrains.jetpass.auth.module.dnq.authentication.ServletRequestCredentials
import jetbrains.jetpass.auth.module.dnq.ui.json.ButtonAuthModuleJSON
import jetbrains.jetpass.auth.module.saml.dnq.rest.SamlAuthModuleResource
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.dnq.XdFile
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdExternalAuthModule
import jetbrains.jetpass.userManagement.persistence.throwUserConstraintValidationException
import jetbrains.jetpass.userManagement.persistence.toDataURI
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.simple.uri
import kotlinx.dnq.util.hasChanges
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

/**
 * Resolved through a SpringUtils delegate on each access.
 */
val daoContainer: JetPassDAOContainer by SpringUtils.bean()

class XdSamlAuthModule(entity: Entity) : XdExternalAuthModule(entity) {

    companion object : XdUUIDObjectNaturalEntityType<XdSamlAuthModule>() {
        /**
         * Loaded once, when the companion is initialized. The !! throws if toDataURI returns null,
         * which makes companion initialization fail.
         */
        private val defaultIcon = toDataURI(XdSamlAuthModule::class.java.classLoader.getResourceAsStream("img/saml/saml-icon.svg"), "image/svg+xml")!!

        /**
         * An unverified contactUser is silently left unset here, unlike beforeFlush, which rejects
         * one with an exception.
         */
        fun new(name: String?, serverUrl: String?, contactUser: XdUser?): XdSamlAuthModule = new {
            init(name, serverUrl)
            // Only a user with a verified email can be the contact person
            if (contactUser != null && contactUser.hasVerifiedEmail()) {
                this.contactUser = contactUser
            }
            certificateFingerprintAlgorithm = FingerprintAlgorithm.SHA256.algorithm
            loginAttributeName = null
            // These are the default attribute names. Only loginAttributeName gets no default.
            firstNameAttributeName = "givenName"
            lastNameAttributeName = "sn"
            fullNameAttributeName = "displayName"
            emailAttributeName = "mail"
        }
    }

    // The uri() constraint requires the value to be a URI. idpEntityId carries the same
    // constraint.
    var spEntityId: String by xdRequiredStringProp {
        uri()
    }

    var idpEntityId: String by xdRequiredStringProp {
        uri()
    }

    var certificateFingerprint: String by xdRequiredStringProp()

    var certificateFingerprintAlgorithm: String by xdRequiredStringProp {
        fingerprintAlgorithm()
    }

    // Deleting the linked user clears this link and leaves the module in place.
    var contactUser: XdUser? by xdLink0_1(XdUser, onTargetDelete = OnDeletePolicy.CLEAR)

    var loginAttributeName: String? by xdStringProp()

    var firstNameAttributeName: String? by xdStringProp()

    var lastNameAttributeName: String? by xdStringProp()

    var fullNameAttributeName: String? by xdStringProp()

    var emailAttributeName: String? by xdStringProp()

    var isEmailVerified: Boolean by xdBooleanProp()

    // Deleting the module also deletes its button file. Deleting the file only clears the link.
    var buttonFile: XdFile? by xdLink0_1(XdFile, onDelete = OnDeletePolicy.CASCADE, onTargetDelete = OnDeletePolicy.CLEAR)

    fun getAcsUrl(authUrl: AuthUrl): String = authUrl.getFederatedReturnURL(uuid)

    // Builds the SamlAuthModuleResource path with the module's uuid as the template argument and
    // returns it in ASCII form.
    fun getSpMetadataUrl(authUrl: AuthUrl): String = authUrl.builder.path(SamlAuthModuleResource::class.java).build(uuid).toASCIIString()

    // Falls back to defaultIcon when there is no button file or its toDataURI yields null. Because
    // defaultIcon is non-null, the result is non-null despite the declared type.
    val iconURI: String? get() = buttonFile?.toDataURI() ?: defaultIcon

    override val type: String get() = "SAML 2.0"

    override val credentialsType: Class<out Credentials> get() = ServletRequestCredentials::class.java

    // The safe cast makes any other credential type return false. ServletRequestCredentials match
    // only when their authSettingModule is this module's own entity.
    override fun isApplicable(credentials: Credentials) = super.isApplicable(credentials) && (credentials as? ServletRequestCredentials)?.authSettingModule == entity

    // A new handler is created on every read of this property.
    override val authenticationHandler: SamlFederatedAuthenticationHandler get() = SamlFederatedAuthenticationHandler(this, daoContainer)

    override fun getAuthModuleDescriptor(authUrl: AuthUrl): ButtonAuthModuleJSON = ButtonAuthModuleJSON().apply {
        name = this@XdSamlAuthModule.name
        url = authUrl.getFederatedStartURL(uuid)
        icon = iconURI
    }

    // The check runs only when contactUser changed in this transaction. Clearing it to null
    // passes, and a verified user passes.
    override fun beforeFlush() {
        super.beforeFlush()
        if (hasChanges(XdSamlAuthModule::contactUser)) {
            contactUser?.let { contactUser ->
                if (!contactUser.hasVerifiedEmail()) {
                    throwUserConstraintValidationException("User ${contactUser.login} has no verified email, but verified email is required for SAML auth module contact person")
                }
            }
        }
    }

    // Every call throws, so nothing in SAML user details is ever stored through this module's JSON
    // path. serialize below behaves the same way.
    override fun deserialize(jsonUserDetails: String?): UserDetails? = throw UnsupportedOperationException("Deserialization for SAML user details is not supported")

    override fun serialize(userDetails: UserDetails): String? = throw UnsupportedOperationException("Serialization for SAML user details is not supported")

    // Declared as a member extension, so it is callable only within XdSamlAuthModule's scope. A
    // user with no email counts as unverified.
    internal fun XdUser.hasVerifiedEmail(): Boolean {
        val email = profile.email
        return email != null && email.verified
    }

}
