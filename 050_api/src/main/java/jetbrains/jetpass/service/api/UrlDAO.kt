/*
 * Declares how users, groups, projects, e-mail addresses and verification codes are turned into
 * link strings or URIs, alongside the read-only server base URL. Avatar and icon lookups share an
 * optional size and device pixel ratio.
 */
package jetbrains.jetpass.service.api

import java.net.URI
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.UserGroup

/**
 * Basic URLs, e.g. of user profile etc.
 */
interface UrlDAO {
    fun getUserProfileUrl(user: User?): String

    fun getUserGroupUrl(group: UserGroup?): String

    fun getUserAvatarLink(userId: String, size: Int?, devicePixelRatio: Double?): String

    fun getProjectIconLink(projectId: String, size: Int?, devicePixelRatio: Double?, requireDefault: Boolean = false): String

    /**
     * The only avatar lookup whose result is nullable, so callers must handle a missing
     * AvatarInfo.
     */
    fun getInfo(userId: String, size: Int?, devicePixelRatio: Double?): AvatarInfo?

    fun getDefaultAvatar(name: String, size: Int?, devicePixelRatio: Double?): URI

    fun getEmailAvatar(email: String, size: Int?, devicePixelRatio: Double?): URI

    fun getServiceRelativeUserGroupUri(groupId: String?): String?

    val serverBaseUrl: String

    /** @param code verification code */
    fun getVerifyContactURL(code: String): URI

    class AvatarInfo(val uri: URI, val id: String)

    companion object {
        val DEFAULT_AVATAR_ENTITY_ID = "00000000"
    }
}
