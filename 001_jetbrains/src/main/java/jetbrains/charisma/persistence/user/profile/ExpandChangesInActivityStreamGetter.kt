/*
 * Wraps the read of isExpandChangesInActivityStream as a Function1 that returns the profile's
 * primitive Boolean value.
 */
package jetbrains.charisma.persistence.user.profile

import jetbrains.charisma.plugins.DisplayUserProfile

private object ExpandChangesInActivityStreamGetter : Function1<DisplayUserProfile, Boolean> {
    override fun invoke(profile: DisplayUserProfile): Boolean {
        return profile.isExpandChangesInActivityStream
    }
}
