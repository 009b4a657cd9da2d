/*
 * Maps SAML auth module API objects to stored XdSamlAuthModule entities and manages the SAML
 * accounts linked to users. createEntity builds a module from its name, server URL and the current
 * principal; updateEntity then copies the optional settings, and wrapEntity exposes an entity as
 * JetPassSamlAuthModule. For accounts, findUserDetails looks up a stored record by name id,
 * createUserDetails adds one, and setupNewUser and getNewUserLogin derive a new user's display
 * name and login from the details.
 */
package jetbrains.jetpass.auth.module.saml.dnq.dao

import jetbrains.jetpass.auth.module.saml.dnq.persistence.XdSamlAuthModule
import jetbrains.jetpass.auth.module.saml.dnq.persistence.XdSamlUserDetails
import jetbrains.jetpass.auth.module.saml.rest.client.api.SamlAuthModule
import jetbrains.jetpass.auth.module.saml.rest.client.api.SamlUserDetails
import jetbrains.jetpass.dao.dnq.authModule.ExternalAuthModuleProvider
import jetbrains.jetpass.pojo.api.authority.profile.LoginUtils
import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.fromDataURI
import jetbrains.jetpass.userManagement.persistence.toDataURI
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser

import kotlinx.dnq.query.asSequence
import kotlinx.dnq.util.isDefined

import org.springframework.stereotype.Component

@Suppress("Unused")
@Component
class SamlAuthModuleProvider : ExternalAuthModuleProvider<SamlAuthModule, XdSamlAuthModule, SamlUserDetails>() {
    override val apiType = SamlAuthModule::class.java
    override val entityType = XdSamlAuthModule.Companion

    /**
     * Resolved through the Spring bean delegate; createEntity reads its current principal.
     */
    val hubPrincipalManager: HubPrincipalManager by SpringUtils.bean()

    /**
     * A current principal that is not an XdUser is passed as null.
     */
    override fun createEntity(item: SamlAuthModule) = XdSamlAuthModule.new(
            item.name,
            item.serverUrl,
            hubPrincipalManager.xdPrincipal as? XdUser
    )

    override fun wrapEntity(xd: XdSamlAuthModule) = JetPassSamlAuthModule(xd, container)

    /**
     * Each optional field follows one rule: a null in item leaves the stored value untouched, and
     * a value is written only when the property is undefined or differs, so unchanged fields cause
     * no write.
     */
    override fun updateEntity(xd: XdSamlAuthModule, item: SamlAuthModule) {
        super.updateEntity(xd, item)
        item.spEntityId?.let {
            if (!xd.isDefined(XdSamlAuthModule::spEntityId) || it != xd.spEntityId) {
                xd.spEntityId = it
            }
        }
        item.idpEntityId?.let {
            if (!xd.isDefined(XdSamlAuthModule::idpEntityId) || it != xd.idpEntityId) {
                xd.idpEntityId = it
            }
        }
        item.certificateFingerprint?.let {
            if (!xd.isDefined(XdSamlAuthModule::certificateFingerprint) || it != xd.certificateFingerprint) {
                xd.certificateFingerprint = it
            }
        }
        item.certificateFingerprintAlgorithm?.let {
            if (!xd.isDefined(XdSamlAuthModule::certificateFingerprintAlgorithm) || it != xd.certificateFingerprintAlgorithm) {
                xd.certificateFingerprintAlgorithm = it
            }
        }
        item.contactUser?.let {
            // A contact user without an id clears the contact; otherwise the id is resolved
            // through jetPassUserDAO, and a result that is not an XdUser also stores null.
            xd.contactUser = if (it.id != null) container.jetPassUserDAO.resolve(it.id!!, true) as? XdUser else null
        }
        item.loginAttributeName?.let {
            if (!xd.isDefined(XdSamlAuthModule::loginAttributeName) || it != xd.loginAttributeName) {
                // An empty name clears the setting: "" is stored as null. The same holds for the
                // other attribute names below.
                xd.loginAttributeName = it.ifEmpty { null }
            }
        }
        item.firstNameAttributeName?.let {
            if (!xd.isDefined(XdSamlAuthModule::firstNameAttributeName) || it != xd.firstNameAttributeName) {
                xd.firstNameAttributeName = it.ifEmpty { null }
            }
        }
        item.lastNameAttributeName?.let {
            if (!xd.isDefined(XdSamlAuthModule::lastNameAttributeName) || it != xd.lastNameAttributeName) {
                xd.lastNameAttributeName = it.ifEmpty { null }
            }
        }
        item.fullNameAttributeName?.let {
            if (!xd.isDefined(XdSamlAuthModule::fullNameAttributeName) || it != xd.fullNameAttributeName) {
                xd.fullNameAttributeName = it.ifEmpty { null }
            }
        }
        item.emailAttributeName?.let {
            if (!xd.isDefined(XdSamlAuthModule::emailAttributeName) || it != xd.emailAttributeName) {
                xd.emailAttributeName = it.ifEmpty { null }
            }
        }
        item.isEmailVerified?.let {
            if (!xd.isDefined(XdSamlAuthModule::isEmailVerified) || it != xd.isEmailVerified) {
                xd.isEmailVerified = it
            }
        }
        // An empty string removes the button file; a data URI that cannot be decoded leaves the
        // stored file as it is.
        item.iconUrl?.let { iconDataURI ->
            val maxWidth = 128
            val maxHeight = 128
            if (0 < iconDataURI.length) {
                val icon = iconDataURI.fromDataURI()
                if (null != icon) {
                    // Non-SVG images are resized to the 128 by 128 limit; SVG images are kept at
                    // their given size.
                    if (icon.mimeType != "image/svg+xml") {
                        icon.resize(maxWidth, maxHeight)
                    }
                    // an unchanged icon keeps the stored file and drops the new copy
                    val oldIcon = if (xd.isDefined(XdSamlAuthModule::buttonFile)) xd.buttonFile else null
                    // Old and new icons are compared by their data URI encodings, after the
                    // resize.
                    if (null != oldIcon && oldIcon.toDataURI() == icon.toDataURI()) {
                        icon.delete()
                    } else {
                        xd.buttonFile = icon
                    }
                }
            } else {
                xd.buttonFile = null
            }
        }
    }

    /** A SAML account is known by the name id its identity provider sent, among the details of the module. */
    override fun findUserDetails(xd: XdSamlAuthModule, detail: SamlUserDetails) =
            XdSamlUserDetails.all().asSequence().firstOrNull { it.authModule == xd && it.nameId == detail.nameId }

    override fun createUserDetails(xd: XdSamlAuthModule, detail: SamlUserDetails) =
            XdSamlUserDetails.new(detail.email, detail.nameId, detail.fullName, xd).apply { login = detail.login }

    override fun setupNewUser(user: XdUser, detail: SamlUserDetails) {
        // Falls back from full name to login to name id; with no full name and login "jdoe", the
        // visible name is "jdoe".
        user.visibleName = detail.fullName ?: detail.login ?: detail.nameId
    }

    /**
     * Uses the name id when no login was sent, and passes the result through LoginUtils.fix.
     */
    override fun getNewUserLogin(detail: SamlUserDetails): String? = LoginUtils.fix(detail.login ?: detail.nameId)
}
