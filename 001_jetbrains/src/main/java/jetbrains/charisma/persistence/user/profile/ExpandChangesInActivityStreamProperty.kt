/*
 * Untyped get and set for expandChangesInActivityStream; set casts value to non-null Boolean, so
 * null or any other type throws.
 */
package jetbrains.charisma.persistence.user.profile

private object ExpandChangesInActivityStreamProperty {
    fun get(thisRef: AppearanceUserProfile): Any? {
        return thisRef.expandChangesInActivityStream
    }
    fun set(thisRef: AppearanceUserProfile, value: Any?) {
        thisRef.expandChangesInActivityStream = value as Boolean
    }
}
