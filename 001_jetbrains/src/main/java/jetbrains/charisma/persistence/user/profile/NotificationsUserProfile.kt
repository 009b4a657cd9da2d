/*
 * Exposes a user's notification settings as a REST resource that is backed by a persistent plugin
 * profile object. Each boolean property reads and writes straight through to that backing profile
 * via delegateTo, while mutedThreads holds its own list of Issue wrappers. The secondary
 * constructor binds the profile and fills that list. updateFrom then copies the listed booleans
 * and, when they are supplied, the muted issues from an incoming entity inside processChanges. An
 * instance built with the no-argument constructor has no profile, so reading user on it throws on
 * the lateinit field.
 */
package jetbrains.charisma.persistence.user.profile

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.charisma.persistent.Issue
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.delegate
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.gaprest.util.delegateTo

open class NotificationsUserProfile() : DelegateProvider<NotificationsUserProfile>(),
        SecuredUserProfile {

    /**
     * This is the backing store for the delegated booleans and for user. JsonIgnore keeps it out
     * of the serialized resource.
     */
    @JsonIgnore
    private lateinit var profile: jetbrains.charisma.plugins.NotificationsUserProfile

    /**
     * Each property passes the backing getter and setter pair plus a lambda that yields the
     * current profile, so reads and writes land on the persistent object rather than on this
     * resource.
     */
    var notifyOnOwnChanges: Boolean by delegateTo(
            jetbrains.charisma.plugins.NotificationsUserProfile::isNotifyOnOwnChanges,
            jetbrains.charisma.plugins.NotificationsUserProfile::setNotifyOnOwnChanges) { profile }

    var jabberNotificationsEnabled: Boolean by delegateTo(
            jetbrains.charisma.plugins.NotificationsUserProfile::isJabberNotificationsEnabled,
            jetbrains.charisma.plugins.NotificationsUserProfile::setJabberNotificationsEnabled) { profile }

    var emailNotificationsEnabled: Boolean by delegateTo(
            jetbrains.charisma.plugins.NotificationsUserProfile::isEmailNotificationsEnabled,
            jetbrains.charisma.plugins.NotificationsUserProfile::setEmailNotificationsEnabled) { profile }

    var mentionNotificationsEnabled: Boolean by delegateTo(
            jetbrains.charisma.plugins.NotificationsUserProfile::isMentionNotificationsEnabled,
            jetbrains.charisma.plugins.NotificationsUserProfile::setMentionNotificationsEnabled) { profile }

    var duplicateClusterNotificationsEnabled: Boolean by delegateTo(
            jetbrains.charisma.plugins.NotificationsUserProfile::isDuplicateClusterNotificationsEnabled,
            jetbrains.charisma.plugins.NotificationsUserProfile::setDuplicateClusterNotificationsEnabled) { profile }

    /**
     * The exposed name differs from the backing accessors, which use Mailbox, so clients see
     * mailboxIntegrationNotificationsEnabled.
     */
    var mailboxIntegrationNotificationsEnabled: Boolean by delegateTo(
            jetbrains.charisma.plugins.NotificationsUserProfile::isMailboxNotificationsEnabled,
            jetbrains.charisma.plugins.NotificationsUserProfile::setMailboxNotificationsEnabled) { profile }

    var usePlainTextEmails: Boolean by delegateTo(
            jetbrains.charisma.plugins.NotificationsUserProfile::isUsePlainTextEmails,
            jetbrains.charisma.plugins.NotificationsUserProfile::setUsePlainTextEmails) { profile }

    var autoWatchOnComment: Boolean by delegateTo(
            jetbrains.charisma.plugins.NotificationsUserProfile::isAutoWatchOnComment,
            jetbrains.charisma.plugins.NotificationsUserProfile::setAutoWatchOnComment) { profile }

    var autoWatchOnVote: Boolean by delegateTo(
            jetbrains.charisma.plugins.NotificationsUserProfile::isAutoWatchOnVote,
            jetbrains.charisma.plugins.NotificationsUserProfile::setAutoWatchOnVote) { profile }

    var autoWatchOnUpdate: Boolean by delegateTo(
            jetbrains.charisma.plugins.NotificationsUserProfile::isAutoWatchOnUpdate,
            jetbrains.charisma.plugins.NotificationsUserProfile::setAutoWatchOnUpdate) { profile }

    /**
     * Unlike the booleans, this uses delegate() and is not written through, so changes reach the
     * profile only through the explicit conversion in updateFrom.
     */
    var mutedThreads: List<Issue> by delegate<List<Issue>>()

    override val user: jetbrains.exodus.entitystore.Entity
        @JsonIgnore
        get() = profile.user

    /**
     * Every instance returns this fixed id, whatever the user.
     */
    override val id: String
        get() = "notificationsProfile"

    override fun updateFrom(that: Entity) {
        processChanges {
            super.updateFrom(that)

            // The fields list holds the ten boolean properties, and apply runs for each of them.
            // mutedThreads is left out because its issues need resolving and filtering below.
            fields.forEach { this.apply(that, it) }

            // If the incoming entity does not provide mutedThreads, the stored list stays
            // untouched.
            if (that.provides(NotificationsUserProfile::mutedThreads)) {
                // For example, an incoming [A, A, B] where B is inaccessible becomes [A, B] after
                // distinct, and only A's entity is stored.
                val mutedThreads = (that as NotificationsUserProfile).mutedThreads
                // store each accessible issue once, as its raw entity
                profile.mutedThreads = mutedThreads
                        .distinct()
                        .map { it.find<Issue>() }
                        .filter { it.canAccess() }
                        .map { it.entity }
            }
        }
    }

    /**
     * The profile must be assigned before mutedThreads, because the list is read from it.
     */
    constructor (profile: jetbrains.charisma.plugins.NotificationsUserProfile) : this() {
        this.profile = profile
        // expose only the muted issues the current user can access
        mutedThreads = profile.mutedThreads
                .map { XodusDatabase.wrap(Issue::class.java, it) }
                .filter { it.canAccess() }
    }

    companion object {
        /**
         * A new boolean property must be added here, or updateFrom will never copy it.
         */
        val fields = listOf(
                NotificationsUserProfile::notifyOnOwnChanges,
                NotificationsUserProfile::jabberNotificationsEnabled,
                NotificationsUserProfile::emailNotificationsEnabled,
                NotificationsUserProfile::mentionNotificationsEnabled,
                NotificationsUserProfile::duplicateClusterNotificationsEnabled,
                NotificationsUserProfile::mailboxIntegrationNotificationsEnabled,
                NotificationsUserProfile::usePlainTextEmails,
                NotificationsUserProfile::autoWatchOnComment,
                NotificationsUserProfile::autoWatchOnVote,
                NotificationsUserProfile::autoWatchOnUpdate
        )
    }
}
