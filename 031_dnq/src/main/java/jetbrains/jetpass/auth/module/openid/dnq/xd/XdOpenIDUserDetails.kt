/*
 * Stores one user's OpenID login for a module: the verified identifier, a full name, a linked URL
 * avatar and further e-mail contacts. Deleting the details deletes the avatar and the contacts;
 * deleting either of those only clears the link. authModule throws unless the details belong to an
 * OpenID module.
 */
package jetbrains.jetpass.auth.module.openid.dnq.xd

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdEmailContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdURLAvatar
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

/** How a user logs in with an OpenID module: the OpenID identifier the provider verified. */
class XdOpenIDUserDetails(entity: Entity) : XdBaseUserDetails(entity) {
    /**
     * Required, so it must be set when the details are created; surrounding spaces are trimmed.
     */
    var identifier: String by xdRequiredStringProp(trimmed = true)

    var fullName: String? by xdStringProp(trimmed = true)

    var urlAvatar: XdURLAvatar? by xdLink0_1(XdURLAvatar, onDelete = OnDeletePolicy.CASCADE, onTargetDelete = OnDeletePolicy.CLEAR)

    /** Further addresses the provider gave for the user. */
    val emails: XdMutableQuery<XdEmailContact> by xdLink0_N(XdEmailContact, onDelete = OnDeletePolicy.CASCADE, onTargetDelete = OnDeletePolicy.CLEAR)

    /**
     * The base type's avatar is this link, or null without one.
     */
    override val avatar: XdURLAvatar? get() = urlAvatar

    /** The OpenID module of the details. */
    override val authModule: XdOpenIDAuthModule
        get() = super.authModule as? XdOpenIDAuthModule ?: throw IllegalStateException("$presentation belong to no OpenID module")

    companion object : XdUUIDObjectNaturalEntityType<XdOpenIDUserDetails>("OpenIDUserDetails") {
        fun new(identifier: String, fullName: String?, module: XdAuthModule?): XdOpenIDUserDetails = new {
            init(module, null, false)
            // The required identifier is set in the same creation block as init.
            this.identifier = identifier
            this.fullName = fullName
        }
    }
}
