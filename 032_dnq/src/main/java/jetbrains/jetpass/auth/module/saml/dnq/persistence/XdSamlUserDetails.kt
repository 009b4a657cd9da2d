/*
 * Stores what a SAML login yields for a user: a required name identifier, an optional login and a
 * trimmed full name, added to the base user-details fields. The companion's new hands the auth
 * module and email to the base init. The email is marked verified only when isVerified is true, so
 * a null email or flag counts as unverified.
 */
package jetbrains.jetpass.auth.module.saml.dnq.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.api.authority.profile.EmailContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType

import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

class XdSamlUserDetails(entity: Entity) : XdBaseUserDetails(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdSamlUserDetails>() {
        fun new(email: EmailContact?,
                nameId: String?,
                fullName: String?,
                authModule: XdSamlAuthModule?
        ) = new {
            init(authModule, email, email?.isVerified == true)
            // A null nameId is not written, so the required property keeps no value from this
            // call.
            nameId?.let { this.nameId = it }
            this.fullName = fullName
        }
    }

    var nameId by xdRequiredStringProp()

    /**
     * login
     */
    var login by xdStringProp()

    /**
     * User full name
     */
    var fullName by xdStringProp(trimmed = true)
}
