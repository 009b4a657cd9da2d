/*
 * Wraps assignment of uiTheme as a Function2 that accepts a nullable String and returns Unit.
 */
package jetbrains.charisma.persistence.user.profile

import jetbrains.charisma.plugins.DisplayUserProfile

private object UiThemeSetter : Function2<DisplayUserProfile, String?, Unit> {
    override fun invoke(profile: DisplayUserProfile, value: String?) {
        profile.uiTheme = value
    }
}
