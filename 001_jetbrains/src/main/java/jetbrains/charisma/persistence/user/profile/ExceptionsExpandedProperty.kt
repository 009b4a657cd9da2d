/*
 * Untyped get and set for exceptionsExpanded; set casts to non-null Boolean, so null or another
 * type throws there.
 */
package jetbrains.charisma.persistence.user.profile

private object ExceptionsExpandedProperty {
    fun get(thisRef: AppearanceUserProfile): Any? {
        return thisRef.exceptionsExpanded
    }
    fun set(thisRef: AppearanceUserProfile, value: Any?) {
        thisRef.exceptionsExpanded = value as Boolean
    }
}
