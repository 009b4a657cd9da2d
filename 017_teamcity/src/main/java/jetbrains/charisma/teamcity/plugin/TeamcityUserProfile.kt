/*
 * Exposes two notification flags stored on a profile entity as delegated resource properties. Each
 * getter and setter forwards to BuildMethods or VcsMethods with the wrapped entity, so the class
 * itself keeps no copy of the values. updateFrom copies both flags from an incoming resource, but
 * first rejects the update when the user resolves to the guest. The user also resolves to the
 * guest when the profile or its user link is missing.
 */
package jetbrains.charisma.teamcity.plugin

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.charisma.persistence.user.profile.SecuredUserProfile
import jetbrains.charisma.persistent.security
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.gap.resource.metadata.PropertyMetaData
import jetbrains.gap.resource.metadata.delegate
import jetbrains.youtrack.gaprest.exception.LocalizedBadRequestException
import jetbrains.youtrack.integration.build.BuildMethods
import jetbrains.youtrack.integration.vcs.VcsMethods
import kotlin.reflect.KProperty

open class TeamcityUserProfile(@JsonIgnore val profile: Entity? = null) : DelegateProvider<TeamcityUserProfile>(), SecuredUserProfile {
    /**
     * Requires a non-null profile, so reading id on an instance built without one throws.
     */
    override val id: String
        get() = profile!!.toIdString()
    /**
     * Each read and write goes straight to BuildMethods on the wrapped profile, so a read returns
     * whatever is stored at that moment.
     */
    var fixInBuildNotificationsEnabled: Boolean by delegate {
        object : PropertyDelegate<TeamcityUserProfile, Boolean>(PropertyMetaData()) {
            override fun getValue(thisRef: TeamcityUserProfile, property: KProperty<*>): Boolean {
                return BuildMethods.isFixInBuildNotificationsEnabled(profile)
            }

            override fun setValue(thisRef: TeamcityUserProfile, property: KProperty<*>, value: Boolean) {
                BuildMethods.setFixInBuildNotificationsEnabled(profile, value)
            }
        }
    }
    /**
     * Works like the flag above, but through VcsMethods.
     */
    var isCCCNotificationsEnabled: Boolean by delegate {
        object : PropertyDelegate<TeamcityUserProfile, Boolean>(PropertyMetaData()) {
            override fun getValue(thisRef: TeamcityUserProfile, property: KProperty<*>): Boolean {
                return VcsMethods.isCCCNotificationsEnabled(profile)
            }

            override fun setValue(thisRef: TeamcityUserProfile, property: KProperty<*>, value: Boolean) {
                VcsMethods.setCCCNotificationsEnabled(profile, value)
            }
        }
    }

    // Falls back to the guest user when there is no profile or it has no linked user
    @get:JsonIgnore
    override val user: Entity
        get() = profile?.getLink("user") ?: security.guest

    override fun updateFrom(that: jetbrains.gap.resource.Entity) {
        // A missing profile or user link also resolves to the guest, so such instances are
        // rejected here.
        if (user == security.guest) {
            throw LocalizedBadRequestException("UserProfile.cant_update_immutable_profile")
        }
        // Runs only after the guest check, so a guest profile never has either flag written.
        this.apply(that, TeamcityUserProfile::isCCCNotificationsEnabled)
        this.apply(that, TeamcityUserProfile::fixInBuildNotificationsEnabled)
    }
}
