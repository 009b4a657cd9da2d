package jetbrains.charisma.persistence.user

import jetbrains.charisma.persistent.hubUuidResolver
import jetbrains.charisma.persistent.issueFolders.IssueTag
import jetbrains.charisma.persistent.issueFolders.WatchRule
import jetbrains.charisma.ring.ringDataStore
import jetbrains.charisma.service.userProfileService
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.helpers.bidir_many
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.gaprest.exception.LocalizedBadRequestException
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.toXd

/**
 * A user of the tracker as the REST API shows it. Everyone may read a user; a user may update
 * their own account (not a guest), others need the UPDATE_USER permission.
 */
open class User : XdDatabaseEntity(), Secured {
    override val xdEntity: XdUser
        get() = entity.toXd()

    var email: String? by string()

    var jabberAccountName: String? by string()

    var banned: Boolean by boolean()

    /**
     * The id of the user in Hub, or null when Hub knows none.
     */
    val ringId: String? by readOnlyDelegate { ringDataStore.getUserRingId(entity) }

    /**
     * The tags the user owns.
     */
    val tags: Collection<IssueTag> by bidir_many(IssueTag::class, IssueTag::owner)

    /**
     * The user's watch rules of folders.
     */
    val watchRules: Collection<WatchRule> by bidir_many(WatchRule::class, WatchRule::owner)

    override fun canAccess(): Boolean = xdEntity.isAccessible(Operation.READ)

    override fun canUpdate(): Boolean = xdEntity.isAccessible(Operation.UPDATE)

    companion object {
        /**
         * Whether the logged-in user may read the profile (settings, folders, watch rules) of
         * user; no user has no readable profile.
         */
        fun canReadProfile(user: Entity?): Boolean =
                user != null && userProfileService.isProfileAccessible(Operation.READ, user)

        /**
         * Whether the logged-in user may change the profile of user; no user has no profile to
         * change.
         */
        fun canUpdateProfile(user: Entity?): Boolean =
                user != null && userProfileService.isProfileAccessible(Operation.UPDATE, user)

        /**
         * The stored user the given one refers to: a user given only by its Hub id is resolved
         * through Hub, anything else by its id.
         */
        fun find(that: User): User =
                if (!that.provides(User::id) && that.provides(User::ringId))
                    fromRing(that)
                else
                    that.find()

        /**
         * Resolves the Hub id of the given user; a Hub id that no user has is a bad request.
         */
        fun fromRing(that: User): User {
            val ringId = that.ringId
            return ringId?.let { hubUuidResolver.resolveUser(it) }?.let { XodusDatabase.wrap(User::class.java, it) }
                    ?: throw LocalizedBadRequestException("Principals.no_user_for_ring_id", ringId ?: "")
        }
    }
}
