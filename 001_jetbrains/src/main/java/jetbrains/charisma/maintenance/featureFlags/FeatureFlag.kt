/*
 * Exposes a wrapped API feature flag as a secured resource, with every property read from that
 * flag at call time, so each getter throws if the flag is null. Anyone can read an enabled flag,
 * but reading a disabled one needs ADMIN_READ_APP, and updating any flag needs ADMIN_UPDATE_APP.
 * The userGroups collection is backed by FeatureFlagGroups, and updateFrom either toggles a global
 * flag or changes that collection.
 */
package jetbrains.charisma.maintenance.featureFlags

import jetbrains.charisma.maintenance.featureFlags.base.GlobalAbstractFeatureFlag
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.UserGroup
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.applyCollection
import jetbrains.gap.resource.components.impl.delegate.IterableValueResourceFactory
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.LinkMetaData
import jetbrains.gap.resource.metadata.OneWayDelegateImpl
import jetbrains.gap.resource.metadata.delegate
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.XodusDatabase
import kotlin.reflect.KProperty1

/**
 * The null default gives a shell with no flag, and calling any property on it throws a
 * NullPointerException.
 */
class FeatureFlag(val featureFlag: jetbrains.youtrack.api.features.FeatureFlag? = null) : DelegateProvider<FeatureFlag>(), Secured {
    override val id: String
        get() = featureFlag!!.propertyName

    val enabled: Boolean
        get() = featureFlag!!.isEnabled

    val displayName: String?
        get() = featureFlag!!.displayedName

    val description: String?
        get() = featureFlag!!.description

    /**
     * Decides the branch taken in updateFrom: only GlobalAbstractFeatureFlag instances are
     * switched directly.
     */
    val global: Boolean
        get() = featureFlag!! is GlobalAbstractFeatureFlag

    val canBeSwitchedOff: Boolean
        get() = featureFlag!!.canBeSwitchedOff()

    var userGroups: Collection<UserGroup> by delegate {
        // A new FeatureFlagGroups is built on each access, so reads and writes go straight to the
        // wrapped flag's current groups.
        OneWayDelegateImpl<FeatureFlag, UserGroup>({ self, _, _ -> FeatureFlagGroups(self) }, UserGroup::class, LinkMetaData())
    }.resource(FeatureFlagGroupsResourceFactory)

    val allowedUserGroups: Iterable<UserGroup> by readOnlyDelegate {
        // These are the only groups that FeatureFlagGroups.add accepts.
        featureFlag!!.allPossibleUserGroups.map { XodusDatabase.wrap(UserGroup::class.java, it) }
    }.resource(IterableValueResourceFactory())

    val `internal`: Boolean
        get() = featureFlag!!.isInternal

    /**
     * A disabled flag is visible only to users holding ADMIN_READ_APP.
     */
    override fun canAccess() = enabled || loggedInUser.hasPermission(Permission.ADMIN_READ_APP)

    override fun canUpdate() = loggedInUser.hasPermission(Permission.ADMIN_UPDATE_APP)

    // Global flags are switched on or off directly; other flags are updated through their user groups.
    override fun updateFrom(that: Entity) {
        when {
            // All three conditions must hold; a non-global flag, or a payload without enabled,
            // falls through to the group collection, where each incoming group is resolved with
            // UserGroup.findSecured.
            that.provides(FeatureFlag::enabled) && that is FeatureFlag && global -> featureFlag!!.isEnabled = that.enabled
            else -> applyCollection(that, FeatureFlag::userGroups as KProperty1<FeatureFlag, MutableCollection<UserGroup>>) { it.userGroups.map { UserGroup.findSecured(it) } }
        }
    }
}
