package jetbrains.jetpass.service.api

import java.net.URI
import java.util.Base64
import javax.ws.rs.core.UriBuilder
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.avatar.AvatarGenerator
import jetbrains.jetpass.avatar.ProjectIconGenerator
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdEmailContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import kotlinx.dnq.query.asSequence

/**
 * The URLs of the user service's pages under its front end ([urlProvider], so under the address of
 * the current request): profiles, groups, the e-mail verification page. Pictures are the stored
 * avatars of the users; users without one and projects get the generated letter pictures, as data
 * URIs (the service serves no picture files of its own).
 */
class UrlDAOImpl(private val urlProvider: FrontendURLProvider) : UrlDAO {

    override fun getUserProfileUrl(user: User?): String =
            user?.id?.let { urlProvider.getProfileURL(it).toString() } ?: frontEnd("users").toString()

    override fun getUserGroupUrl(group: UserGroup?): String =
            frontEnd(getServiceRelativeUserGroupUri(group?.id) ?: "groups").toString()

    override fun getServiceRelativeUserGroupUri(groupId: String?): String? = groupId?.let { "groups/$it" }

    override val serverBaseUrl: String get() = urlProvider.absoluteFrontEndURL.toString()

    /** The e-mail verification page, given the code in its path. */
    override fun getVerifyContactURL(code: String): URI =
            UriBuilder.fromUri(urlProvider.requestEmailVerificationURL).path(code).build()

    override fun getUserAvatarLink(userId: String, size: Int?, devicePixelRatio: Double?): String =
            getInfo(userId, size, devicePixelRatio)?.uri?.toString() ?: legacyTransactional {
                getDefaultAvatar(XdBaseUser.resolve(userId)?.name ?: userId, size, devicePixelRatio).toString()
            }

    /** The stored avatar of the user (of the profile, else of the login details); null if none. */
    override fun getInfo(userId: String, size: Int?, devicePixelRatio: Double?): UrlDAO.AvatarInfo? = legacyTransactional {
        val user = XdBaseUser.resolve(userId) ?: return@legacyTransactional null
        val avatar = user.profile.avatar ?: user.details.asSequence().mapNotNull { it.avatar }.firstOrNull()
        avatar?.getAvatarURL(size, size)?.let { UrlDAO.AvatarInfo(URI(it), avatar.uuid) }
    }

    override fun getDefaultAvatar(name: String, size: Int?, devicePixelRatio: Double?): URI =
            svgDataUri(AvatarGenerator.generateAvatar(name, AvatarGenerator.Size.approximate(size ?: DEFAULT_SIZE), devicePixelRatio ?: 1.0))

    /** The avatar of the user whose address it is, else the letters of the address's name. */
    override fun getEmailAvatar(email: String, size: Int?, devicePixelRatio: Double?): URI = legacyTransactional {
        val user = XdEmailContact.all().asSequence().firstOrNull { it.email.equals(email, ignoreCase = true) }?.user
        user?.let { getInfo(it.uuid, size, devicePixelRatio)?.uri }
                ?: getDefaultAvatar(email.substringBefore('@'), size, devicePixelRatio)
    }

    override fun getProjectIconLink(projectId: String, size: Int?, devicePixelRatio: Double?, requireDefault: Boolean): String = legacyTransactional {
        val project = XdProject.resolve(projectId)
        svgDataUri(ProjectIconGenerator.generateIcon(project?.key ?: projectId, project?.name ?: projectId,
                ProjectIconGenerator.Size.approximate(size ?: ProjectIconGenerator.Size.S128.boxSize), devicePixelRatio ?: 2.0)).toString()
    }

    private fun frontEnd(path: String): URI = UriBuilder.fromUri(urlProvider.absoluteFrontEndURL.toURI()).path(path).build()

    private fun svgDataUri(svg: ByteArray): URI = URI("data:image/svg+xml;base64," + Base64.getEncoder().encodeToString(svg))

    companion object {
        private const val DEFAULT_SIZE = 40
    }
}
