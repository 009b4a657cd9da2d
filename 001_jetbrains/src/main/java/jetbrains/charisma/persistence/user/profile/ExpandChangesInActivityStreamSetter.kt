package jetbrains.charisma.persistence.user.profile

import jetbrains.charisma.plugins.DisplayUserProfile

/**
 * The parameter is nullable, so null passes straight through to the profile.
 */
private object ExpandChangesInActivityStreamSetter : Function2<DisplayUserProfile, Boolean?, Unit> {
    override fun invoke(profile: DisplayUserProfile, value: Boolean?) {
        // the setter takes a boxed Boolean, unlike the primitive getter
        profile.setExpandChangesInActivityStream(value)
    }
}
