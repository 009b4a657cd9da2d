/*
 * Wraps the read of isShowCommentsInActivityStream as a Function1 that returns the profile's
 * Boolean value.
 */
package jetbrains.charisma.persistence.user.profile

import jetbrains.charisma.plugins.DisplayUserProfile

private object ShowCommentsInActivityStreamGetter : Function1<DisplayUserProfile, Boolean> {
    override fun invoke(profile: DisplayUserProfile): Boolean {
        return profile.isShowCommentsInActivityStream
    }
}
