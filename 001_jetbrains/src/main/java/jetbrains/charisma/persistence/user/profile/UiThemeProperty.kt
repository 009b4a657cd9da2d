/*
 * Untyped get and set for uiTheme; set casts to String?, so null passes but non-String values
 * throw.
 */
package jetbrains.charisma.persistence.user.profile

private object UiThemeProperty {
    fun get(thisRef: AppearanceUserProfile): Any? {
        return thisRef.uiTheme
    }
    fun set(thisRef: AppearanceUserProfile, value: Any?) {
        thisRef.uiTheme = value as String?
    }
}
