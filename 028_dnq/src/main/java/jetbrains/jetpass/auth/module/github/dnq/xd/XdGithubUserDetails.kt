/*
 * Stores GitHub-specific user details as a DNQ entity: a login, an optional full name and an
 * optional URL avatar. The companion's new builds the entity, runs the base init with the module
 * and email, and then fills in the fields and the avatar. beforeFlush keeps the avatar's user in
 * step with the user on these details.
 */
package jetbrains.jetpass.auth.module.github.dnq.xd

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.api.authority.profile.EmailContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdURLAvatar
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import kotlinx.dnq.util.isDefined

class XdGithubUserDetails(entity: Entity) : XdBaseUserDetails(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdGithubUserDetails>("GithubUserDetails") {

        fun new(login: String?, email: EmailContact?, fullName: String?, avatar: String?, module: XdGithubAuthModule?)
                = XdGithubUserDetails.new_ {
            init(module, email, true)
            // A null login leaves the required login property unassigned.
            if (login != null) {
                this.login = login
            }
            this.fullName = fullName
            if (avatar != null) {
                createOrUpdateAvatar(avatar)
            }
        }
    }

    var login: String by xdRequiredStringProp(false, true)

    var fullName: String? by xdStringProp(true)

    /**
     * Deleting these details cascades to the avatar, and deleting the avatar clears this link.
     */
    var urlAvatar: XdURLAvatar? by xdLink0_1(XdURLAvatar, onDelete = OnDeletePolicy.CASCADE, onTargetDelete = OnDeletePolicy.CLEAR)

    override fun beforeFlush() {
        super.beforeFlush()
        // Runs on each flush, so an avatar that was created while user was undefined gets the user
        // once it is set.
        urlAvatar?.user = user
    }

    override val avatar: XdURLAvatar?
        get() = urlAvatar

    /**
     * Updates an existing avatar's URL in place. Otherwise it creates a new avatar, passing a null
     * user until user is defined.
     */
    fun createOrUpdateAvatar(avatarURL: String) {
        if (urlAvatar != null) {
            urlAvatar?.url = avatarURL
        } else {
            val user = if (isDefined(XdGithubUserDetails::user)) this.user else null
            urlAvatar = XdURLAvatar.new_(user, avatarURL)
        }
    }
}
