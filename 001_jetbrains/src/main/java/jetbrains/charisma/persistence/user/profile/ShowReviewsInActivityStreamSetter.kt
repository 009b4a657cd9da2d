/*
 * Wraps assignment of isShowReviewsInActivityStream as a Function2 of profile and Boolean, so the
 * write can be passed around.
 */
package jetbrains.charisma.persistence.user.profile

import jetbrains.charisma.plugins.DisplayUserProfile

private object ShowReviewsInActivityStreamSetter : Function2<DisplayUserProfile, Boolean, Unit> {
    override fun invoke(profile: DisplayUserProfile, value: Boolean) {
        profile.isShowReviewsInActivityStream = value
    }
}
