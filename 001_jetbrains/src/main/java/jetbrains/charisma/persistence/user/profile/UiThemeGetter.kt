/*
 * Wraps the read of uiTheme as a Function1 whose String result may be null.
 */
package jetbrains.charisma.persistence.user.profile

import jetbrains.charisma.plugins.DisplayUserProfile

private object UiThemeGetter : Function1<DisplayUserProfile, String?> {
    override fun invoke(profile: DisplayUserProfile): String? {
        return profile.uiTheme
    }
}
