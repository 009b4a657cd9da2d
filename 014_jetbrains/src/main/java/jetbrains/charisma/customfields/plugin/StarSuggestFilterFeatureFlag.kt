/*
 * Global feature flag, off by default, that narrows user suggestions. When it is on, users with
 * READ_USER permission still get the full list, and everyone else gets at most themselves. The
 * init block lets administrators switch it off and keeps it out of the internal flags.
 */
package jetbrains.charisma.customfields.plugin

import jetbrains.charisma.customfields.Localization
import jetbrains.charisma.maintenance.featureFlags.base.SimpleGlobalFeatureFlag
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.plugin.StrictSuggestFilter
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.toXd
import org.springframework.stereotype.Service

@Service("userSuggestionFilteringFeatureFlag")
class StarSuggestFilterFeatureFlag constructor() : SimpleGlobalFeatureFlag("jetbrains.youtrack.commands.filterStar", false), StrictSuggestFilter {
    override fun getDisplayedName(): String {
            return Localization.strictSuggestionFeatureFlagDisplayName()
        }
    override fun getDescription(): String {
            return Localization.strictSuggestFilterFeatureFlagDescription()
        }
    override fun filterUsers(users: Iterable<XdUser>): Iterable<XdUser> {
        if (isEnabled()) {
            val currentUser: XdUser = loggedInUser.toXd()
            if (currentUser.hasPermission(Permission.READ_USER)) {
                return users
            }
            // intersect returns a Set, so the result is either empty or holds just the current
            // user, and only if that user was among the suggestions.
            return users.intersect(listOf(currentUser))
        }
        // While the flag is disabled, the input is passed through unchanged, without any
        // permission lookup.
        return users
    }
    
    init {
        this.canBeSwitchedOff = true
        this.internal = false
    }
}
