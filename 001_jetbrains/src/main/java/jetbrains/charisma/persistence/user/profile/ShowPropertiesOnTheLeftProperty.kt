/*
 * Untyped get and set for showPropertiesOnTheLeft; set casts value to non-null Boolean, so null or
 * another type throws.
 */
package jetbrains.charisma.persistence.user.profile

private object ShowPropertiesOnTheLeftProperty {
    fun get(thisRef: AppearanceUserProfile): Any? {
        return thisRef.showPropertiesOnTheLeft
    }
    fun set(thisRef: AppearanceUserProfile, value: Any?) {
        thisRef.showPropertiesOnTheLeft = value as Boolean
    }
}
