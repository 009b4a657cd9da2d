/*
 * Exposes a stored user group as a resource with read-only delegated properties: name, Hub ring
 * id, user count, icon URL and the all-users flag. The user count is shown only when the logged-in
 * user may read the group. The companion object turns a reference from a request into a stored
 * group, either by its Hub ring id or by a local lookup.
 */
package jetbrains.charisma.persistent.security

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import jetbrains.charisma.main.doInRootServletUrl
import jetbrains.charisma.persistence.security.UserGroupImpl
import jetbrains.charisma.persistent.hubUuidResolver
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.ring.ringDataStore
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.gaprest.db.MpsDatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.gaprest.exception.LocalizedBadRequestException
import webr.framework.url.UrlUtil

public class UserGroup : MpsDatabaseEntity(), Secured {

    public val name: String? by string()

    public val ringId: String by readOnlyDelegate {
        ringDataStore.getGroupRingId(entity)
    }

    /**
     * readAccess filters the count, so it appears only when the current user holds READ on this
     * entity.
     */
    public val usersCount: Long by readOnlyDelegate{ mpsClass.getUsersCount(entity) }.filter(readAccess)

    /**
     * Stays null when the group has no icon file; otherwise the persistent file URL is built
     * inside the root servlet URL context.
     */
    public val icon: String? by readOnlyDelegate {
        var iconUrl: String? = null
        val iconFile = mpsClass.getIcon(entity)
        if (iconFile != null) {
            iconUrl = doInRootServletUrl { UrlUtil.getPersistentFileUrl(iconFile, null, null, false, false) }
        }
        iconUrl
    }

    public val allUsersGroup: Boolean by boolean()

    override fun canAccess(): Boolean {
        return true
    }

    override val mpsClass: UserGroupImpl
        get() = (entity.getStore() as TransientEntityStoreImpl).getCachedPersistentClassInstance(UserGroupImpl::class.java) as UserGroupImpl

    companion object {
        val readAccess: UserGroup.(Any?) -> Boolean = { mpsClass.isAccessible(Operation.READ, loggedInUser, entity) }

        // Groups given only by their Hub ring id are resolved through Hub
        fun find(that: UserGroup): UserGroup = if (!that.provides(UserGroup::id) && that.provides(UserGroup::ringId))
                fromRing(that)
            else
                that.find()

        /**
         * Uses the same choice as find: a reference with a ringId but no id goes to Hub, and
         * anything else is looked up locally.
         */
        fun updateNotNull(that: UserGroup): UserGroup = if (!that.provides(UserGroup::id) && that.provides(UserGroup::ringId))
                fromRing(that)
            else
                that.find()

        fun update(that: UserGroup?) =
                if (that == null)
                    /**
                     * A null reference passes through as null instead of failing.
                     */
                    null
                else
                    updateNotNull(that)

        fun findSecured(that: UserGroup): UserGroup {
            val result = find(that)
            if (!result.canAccess()) throw LocalizedBadRequestException("Principals.cant_find_user_group")
            return result
        }

        /**
         * Throws a bad-request error that carries the ring id when Hub resolves no group for it.
         */
        fun fromRing(that: UserGroup): UserGroup = hubUuidResolver.resolveGroup(that.ringId)?.let { XodusDatabase.wrap(UserGroup::class.java, it) as UserGroup }
                ?: throw LocalizedBadRequestException("Principals.no_group_for_ring_id", that.ringId)
    }
}
